// Hands com.g00fy2.versioncompare.Version on to the served library, which now lives in the package
// io.github.g00fy2.versioncompare (io.github.g00fy2:versioncompare).
package com.g00fy2.versioncompare

typealias Version = io.github.g00fy2.versioncompare.Version
