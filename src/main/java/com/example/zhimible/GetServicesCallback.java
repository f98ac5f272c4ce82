/*
 * Callback taking the list of service id strings found.
 */
package com.example.zhimible;

import java.util.List;

interface GetServicesCallback {
    void callback(List<String> services);
}
