package com.zenmelix.app.data

/** Thrown when addon sharing is blocked because URLs appear to contain credentials. */
class UnsafeAddonShareException(
    val risks: List<AddonShareRisk>
) : IllegalArgumentException(
    "Addon sharing was blocked because one or more URLs appear to contain credentials. Remove the secret from the URL before sharing."
)
