/*
 * Holds the certificate file that entSign copies; null until configured.
 */
package com.miui.enterprise.signer

class PluginExtension {
    File cert = null
}
