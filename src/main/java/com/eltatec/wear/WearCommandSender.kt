package com.eltatec.wear

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/**
 * Envía un comando puntual (`start_trip` / `stop_trip`) a los nodos conectados vía
 * MessageClient.
 *
 * Devuelve `true` si al menos un nodo conectado recibió el mensaje.
 */
object WearCommandSender {

    private const val TAG = "WearCommandSender"
    private const val PATH = "/trip_command"

    enum class Command(val wireId: String) {
        START_TRIP("start_trip"),
        STOP_TRIP("stop_trip"),
    }

    /**
     * Suspende hasta enviar el comando. Si no hay nodos conectados o falla el envío,
     * devuelve `false`. No lanza.
     */
    suspend fun send(ctx: Context, command: Command): Boolean = withContext(Dispatchers.IO) {
        val nodeClient = Wearable.getNodeClient(ctx.applicationContext)
        val messageClient = Wearable.getMessageClient(ctx.applicationContext)

        // A failed node lookup is treated like having no nodes: the call returns false instead of
        // throwing.
        val nodes: List<Node> = try {
            nodeClient.connectedNodes.await()
        } catch (t: Throwable) {
            Log.w(TAG, "no connected nodes : ${t.message}")
            return@withContext false
        }
        if (nodes.isEmpty()) return@withContext false

        // Both commands share one path, so the receiver tells them apart only by these UTF-8
        // bytes.
        val payload = command.wireId.toByteArray(Charsets.UTF_8)
        var sentAny = false
        // Every node is tried; one failure doesn't stop the rest, and a single success makes the
        // result true.
        for (node in nodes) {
            try {
                messageClient.sendMessage(node.id, PATH, payload).await()
                sentAny = true
            } catch (t: Throwable) {
                Log.w(TAG, "sendMessage to ${node.id} failed: ${t.message}")
            }
        }
        sentAny
    }
}
