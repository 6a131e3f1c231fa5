// Stand-in for the TV's host, used by the tests and the start: the device's wired network (through
// Robolectric's ShadowConnectivityManager), its network stack's host lookup, and the home LAN's
// playlist server (a plain HTTP server on loopback).
package lan

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * The device's network stack resolves host names for Network.openConnection through
 * InetAddress.getAllByNameOnNet, which the JVM lacks; this lookup uses the JVM's resolver.
 * Registered for every run in robolectric.properties.
 */
@Implements(Network::class)
class ShadowLanNetwork : ShadowNetwork() {
    /**
     * The lookup ignores which Network it is called on and always uses the host's resolver,
     * whereas Android's Network.getAllByName resolves on that network only.
     */
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}

object Ethernet {
    /** Plugs in a wired network whose link has the given IPv4 address. */
    fun connect(context: Context, ipv4: String): Network {
        val manager = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(9)
        manager.addNetwork(
            network,
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET,
                0,
                true,
                NetworkInfo.State.CONNECTED
            )
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        manager.setNetworkCapabilities(network, capabilities)
        manager.setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress("$ipv4/24")) })
        return network
    }
}

/**
 * The LAN's playlist server on loopback. Each path answers with the status, Location and body set
 * for it; any other path answers 404.
 */
class PlaylistServer : AutoCloseable {
    private class Answer(val status: Int, val location: String?, val body: ByteArray)

    private val answers = ConcurrentHashMap<String, Answer>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val answer = answers[exchange.requestURI.path] ?: Answer(404, null, "Not found".toByteArray())
            answer.location?.let { exchange.responseHeaders.add("Location", it) }
            exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
            exchange.responseBody.use { it.write(answer.body) }
        }
        start()
    }

    fun url(path: String) = "http://${server.address.hostString}:${server.address.port}$path"

    fun serve(path: String, body: String, status: Int = 200) {
        answers[path] = Answer(status, null, body.toByteArray())
    }

    /** Serves the sample playlist kept beside this file. */
    fun serveSample(path: String) = serve(path, File("stubs/host/playlist.m3u").readText())

    fun redirect(path: String, location: String, status: Int = 302) {
        answers[path] = Answer(status, location, ByteArray(0))
    }

    override fun close() = server.stop(0)
}
