// Stand-in for Google Play Services' Wearable Data Layer (com.google.android.gms:play-services-wearable)
// and for the paired phone, which no machine here has: only the members that the app calls, plus
// the phone's side (connected nodes, messages it got, data items put) for a run or test to play.
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Wearable {
    /** The phone nodes connected now; none until a run connects one. */
    val connectedNodes = CopyOnWriteArrayList<Node>()

    /** What the phone nodes got through [MessageClient.sendMessage]. */
    val receivedMessages = CopyOnWriteArrayList<Message>()

    /** The data items put, by path; Play Services keeps them even with no phone connected. */
    val dataItems = ConcurrentHashMap<String, PutDataRequest>()

    fun getNodeClient(ctx: Context) = NodeClient()
    fun getMessageClient(ctx: Context) = MessageClient()
    fun getDataClient(ctx: Context) = DataClient()
}

data class Node(val id: String)

class Message(val nodeId: String, val path: String, val data: ByteArray)

class NodeClient {
    val connectedNodes: Task<List<Node>> get() = Tasks.forResult(Wearable.connectedNodes.toList())
}

class MessageClient {
    fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> {
        if (Wearable.connectedNodes.none { it.id == nodeId }) {
            return Tasks.forException(IllegalStateException("node $nodeId is not connected"))
        }
        Wearable.receivedMessages.add(Message(nodeId, path, data))
        // The Task's value is the count of messages the phone holds, not a request id as the real
        // client returns.
        return Tasks.forResult(Wearable.receivedMessages.size)
    }
}

class DataClient {
    fun putDataItem(request: PutDataRequest): Task<DataItem> {
        Wearable.dataItems[request.path] = request
        // The returned item's host is fixed to local, where the real client puts the local node
        // id.
        return Tasks.forResult(DataItem(Uri.parse("wear://local${request.path}"), request.data))
    }
}

class Asset private constructor(val data: ByteArray) : Serializable {
    companion object {
        fun createFromBytes(bytes: ByteArray) = Asset(bytes)
    }
}

/** Typed values by key; a missing key or one of another type gives the default. */
class DataMap {
    private val values = HashMap<String, Serializable>()

    fun putBoolean(key: String, value: Boolean) { values[key] = value }
    fun putFloat(key: String, value: Float) { values[key] = value }
    fun putInt(key: String, value: Int) { values[key] = value }
    fun putLong(key: String, value: Long) { values[key] = value }
    fun putString(key: String, value: String) { values[key] = value }
    fun putAsset(key: String, value: Asset) { values[key] = value }

    fun getBoolean(key: String, default: Boolean) = values[key] as? Boolean ?: default
    fun getFloat(key: String, default: Float) = values[key] as? Float ?: default
    fun getInt(key: String, default: Int) = values[key] as? Int ?: default
    fun getLong(key: String, default: Long) = values[key] as? Long ?: default
    fun getString(key: String, default: String) = values[key] as? String ?: default
    fun getAsset(key: String) = values[key] as? Asset

    /** The bytes that a data item carries. */
    fun toByteArray(): ByteArray =
        ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(values) } }.toByteArray()

    companion object {
        /** Throws when the bytes don't hold a DataMap. */
        @Suppress("UNCHECKED_CAST")
        fun fromByteArray(bytes: ByteArray) = DataMap().apply {
            values.putAll(ObjectInputStream(bytes.inputStream()).use { it.readObject() } as Map<String, Serializable>)
        }
    }
}

class PutDataRequest(val path: String, val data: ByteArray) {
    var urgent = false
        private set

    fun setUrgent(): PutDataRequest = apply { urgent = true }
}

class PutDataMapRequest private constructor(private val path: String) {
    val dataMap = DataMap()

    fun asPutDataRequest() = PutDataRequest(path, dataMap.toByteArray())

    companion object {
        fun create(path: String) = PutDataMapRequest(path)
    }
}

class DataItem(val uri: Uri, val data: ByteArray)

class DataMapItem private constructor(val dataMap: DataMap) {
    companion object {
        fun fromDataItem(item: DataItem) = DataMapItem(DataMap.fromByteArray(item.data))
    }
}

/**
 * Has no event type here, so every event reads as a change, unlike Play Services' DataEvent, which
 * also reports deletions.
 */
class DataEvent(val dataItem: DataItem)

class DataEventBuffer(events: List<DataEvent>) : Iterable<DataEvent> by events

/** Play Services binds to it and hands it the data events its manifest filter asks for. */
abstract class WearableListenerService : Service() {
    /**
     * Always null in this stub, unlike the real service, which returns the binder that Play
     * Services binds to.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onDataChanged(buffer: DataEventBuffer) {}
}
