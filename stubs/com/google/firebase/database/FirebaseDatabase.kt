/*
 * Stand-in for Firebase Realtime Database, which no registry here serves: a small working tree of
 * values by path, kept in memory; its tasks are the real ones of com.google.android.gms.tasks.
 */
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDatabase private constructor() {
    internal val root = HashMap<String, Any?>()

    fun getReference(path: String) = DatabaseReference(this, emptyList()).child(path)

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>,
) {
    /**
     * Names are not checked here, while the real database rejects paths containing '.', '#', '$',
     * '[' or ']'.
     */
    fun child(pathString: String) =
        DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    fun get(): Task<DataSnapshot> = synchronized(database) {
        Tasks.forResult(DataSnapshot(path.fold<String, Any?>(database.root) { node, name -> (node as? Map<*, *>)?.get(name) }))
    }

    /**
     * A null value removes the node, and with it each parent that it leaves empty.
     */
    @Suppress("UNCHECKED_CAST")
    fun setValue(value: Any?): Task<Void> = synchronized(database) {
        val nodes = mutableListOf<MutableMap<String, Any?>>(database.root)
        path.dropLast(1).forEach { name ->
            nodes += nodes.last()[name] as? MutableMap<String, Any?> ?: HashMap<String, Any?>().also { nodes.last()[name] = it }
        }
        if (value != null) {
            // The value is kept as given, while the real database converts objects into maps.
            nodes.last()[path.last()] = value
        } else {
            nodes.last().remove(path.last())
            for (i in nodes.lastIndex downTo 1) if (nodes[i].isEmpty()) nodes[i - 1].remove(path[i - 1])
        }
        Tasks.forResult(null)
    }

    fun removeValue() = setValue(null)
}

class DataSnapshot internal constructor(val value: Any?)
