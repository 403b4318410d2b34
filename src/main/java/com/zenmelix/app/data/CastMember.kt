package com.zenmelix.app.data

/** Une personne de la distribution d'un titre (nom, photo, rôle). */
data class CastMember(
    val id: Int = 0,
    val name: String,
    val photo: String? = null,
    val knownFor: String? = null,
    val character: String? = null,
)
