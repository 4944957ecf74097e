package app.obvelor.ui

// Default item key: no key for any item.
internal val nullLookup: (Any?) -> Nothing? = { null }
