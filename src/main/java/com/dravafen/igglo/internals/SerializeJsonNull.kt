package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonQualifier
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * JSON qualifier; [adapterFactory] supplies the adapter for values that carry it by wrapping the
 * next adapter for the same type.
 */
@JsonQualifier
annotation class SerializeJsonNull {
  companion object {
    val adapterFactory = object : JsonAdapter.Factory {
      override fun create(type: Type, annotations: MutableSet<out Annotation>, moshi: Moshi): JsonAdapter<*>? {
        // Returns null when the qualifier is absent, so other factories handle the type. Otherwise
        // it strips this qualifier before delegating.
        val delegateAnnotations: Set<Annotation> = Types.nextAnnotations(annotations, SerializeJsonNull::class.java) ?: return null
        // Passing this factory makes the lookup skip it, so resolution cannot loop back here.
        return moshi.nextAdapter<Any>(this, type, delegateAnnotations).serializeNulls()
      }
    }
  }
}
