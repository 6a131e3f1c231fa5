/*
 * Finds the first Ethernet-transport network known to ConnectivityManager and turns its link
 * properties and capabilities into an EthernetSnapshot, which ethernetStatus renders as multi-line
 * status text. ethernetNetwork is the shared lookup: ethernetSnapshot calls it, and the playlist
 * receiver uses it to bind refreshes to Ethernet. runCatching swallows failures from the system
 * service lookups, and they show up as "no network" rather than as exceptions.
 */
package com.dorravik.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.Inet6Address

object NetworkTools {

    fun ethernetNetwork(context: Context): Network? {
        val cm = runCatching { context.getSystemService(ConnectivityManager::class.java) }.getOrNull() ?: return null
        return runCatching {
            // Only the first network whose capabilities include the Ethernet transport is
            // returned, and networks with null capabilities are skipped, so with several Ethernet
            // links the choice follows allNetworks order.
            cm.allNetworks.firstOrNull { network ->
                val caps = cm.getNetworkCapabilities(network)
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
            }
        }.getOrNull()
    }

    fun ethernetSnapshot(context: Context): EthernetSnapshot {
        val cm = runCatching { context.getSystemService(ConnectivityManager::class.java) }.getOrNull()
            ?: return EthernetSnapshot(connected = false)
        // ethernetNetwork fetches its own ConnectivityManager, and if either lookup fails the
        // result is a disconnected snapshot with every field at its default.
        val network = ethernetNetwork(context)
            ?: return EthernetSnapshot(connected = false)
        val capabilities = cm.getNetworkCapabilities(network)
        val link = cm.getLinkProperties(network)
        // Addresses are split by their Java type, so the IPv4 and IPv6 lists each keep the link's
        // order, and a null LinkProperties gives empty lists.
        val ipv4 = link?.linkAddresses
            ?.mapNotNull { it.address }
            ?.filterIsInstance<Inet4Address>()
            ?.mapNotNull { it.hostAddress }
            .orEmpty()
        val ipv6 = link?.linkAddresses
            ?.mapNotNull { it.address }
            ?.filterIsInstance<Inet6Address>()
            ?.mapNotNull { it.hostAddress }
            .orEmpty()
        val dns = link?.dnsServers
            ?.mapNotNull { it.hostAddress }
            .orEmpty()
        return EthernetSnapshot(
            connected = true,
            networkName = network.toString(),
            ipv4 = ipv4,
            ipv6 = ipv6,
            dns = dns,
            domains = link?.domains.orEmpty(),
            internetCapability = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
            validated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        )
    }

    fun ethernetStatus(context: Context): String {
        val snapshot = ethernetSnapshot(context)
        if (!snapshot.connected) return "Ethernet: НЕ ПОДКЛЮЧЕН"
        // joinToString separates with ", ", so two addresses become "a, b"; an empty list joins to
        // "" and ifBlank substitutes the placeholder.
        val ipv4 = snapshot.ipv4.joinToString().ifBlank { "не определён" }
        val ipv6 = snapshot.ipv6.joinToString().ifBlank { "-" }
        return buildString {
            append("Ethernet: подключен")
            append("\nСеть: ").append(snapshot.networkName)
            append("\nIPv4: ").append(ipv4)
            append("\nIPv6: ").append(ipv6)
            append("\nDNS: ").append(snapshot.dns.joinToString().ifBlank { "не указан" })
            append("\nDNS domain: ").append(snapshot.domains.ifBlank { "-" })
            append("\nINTERNET capability: ").append(snapshot.internetCapability)
            append(", validated: ").append(snapshot.validated)
        }
    }

    data class EthernetSnapshot(
        val connected: Boolean,
        val networkName: String = "-",
        val ipv4: List<String> = emptyList(),
        val ipv6: List<String> = emptyList(),
        val dns: List<String> = emptyList(),
        val domains: String = "",
        val internetCapability: Boolean = false,
        val validated: Boolean = false
    ) {
        val televisionIpv4: String? get() = ipv4.firstOrNull { it.startsWith("10.13.") }
        val hasCorrectTelevisionIp: Boolean get() = televisionIpv4 != null
    }
}
