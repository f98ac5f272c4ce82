/*
 * Receives each batch of Base64 Opus packets with its volume level.
 */
package com.elrorex.uniplugin_audioplayer;

public interface PacketListener {
    void onPacket(String[] packetList, int volume);
}
