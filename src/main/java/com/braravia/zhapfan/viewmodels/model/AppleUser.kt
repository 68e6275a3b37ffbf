package com.braravia.zhapfan.viewmodels.model

/**
 * The Apple sign-in profile has the same fields as User and is cached under the same key, where
 * getUser reads it back as a User.
 */
typealias AppleUser = User
