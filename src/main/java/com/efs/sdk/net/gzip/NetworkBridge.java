/*
 * Declares a network bridge contract. intercept receives a request id, content type, content
 * encoding and body stream, and returns a stream in its place. The nested interfaces build up
 * indexed string access with a name, count or label, and payloads add a URL, content type and raw
 * bytes.
 */
package com.efs.sdk.net.gzip;

import java.io.InputStream;

public interface NetworkBridge {
    interface IndexedStrings {
        String getStringAt(int index);

        int size();

        String getString(int index);
    }

    interface NamedIndexedStrings extends IndexedStrings {
        String getName();

        int getCount();
    }

    interface ExtendedLookup extends NamedIndexedStrings {
    }

    interface NamedStrings extends IndexedStrings {
        String getLabel();
    }

    interface PayloadInfo extends NamedStrings {
        String getUrl();

        String getContentType();

        byte[] getBytes();
    }

    InputStream intercept(String requestId, String contentType, String contentEncoding, InputStream inputStream);

    void reset();

    void addPayload(PayloadInfo payloadInfo);

    void setLookup(ExtendedLookup extendedLookup);

    String getKey();
}
