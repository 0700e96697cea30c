// Stand-in for Google Play services' tasks (com.google.android.gms.tasks): a task that has
// already ended, with a result or an error.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
	fun onSuccess(result: T)
}

fun interface OnFailureListener {
	fun onFailure(error: Exception)
}

class Task<T>(private val result: T? = null, private val error: Exception? = null) {
	/**
	 * Listeners run synchronously, unlike Play services.
	 */
	@Suppress("UNCHECKED_CAST")
	fun addOnSuccessListener(listener: OnSuccessListener<in T>) = apply { if (error == null) listener.onSuccess(result as T) }

	fun addOnFailureListener(listener: OnFailureListener) = apply { error?.let(listener::onFailure) }
}
