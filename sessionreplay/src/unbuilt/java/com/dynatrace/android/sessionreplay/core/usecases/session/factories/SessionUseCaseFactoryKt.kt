/*
 * Top-level functions in a JVM class named SessionUseCaseFactoryKt, each constructing a new
 * LogSessionScreenshotCountUseCase or SerializeDeviceInfoUseCase without arguments.
 */
@file:JvmName("SessionUseCaseFactoryKt")

package com.dynatrace.android.sessionreplay.core.usecases.session.factories

import com.dynatrace.android.sessionreplay.core.usecases.session.LogSessionScreenshotCountUseCase
import com.dynatrace.android.sessionreplay.core.usecases.session.SerializeDeviceInfoUseCase

internal fun getLogSessionScreenshotCountUseCase() = LogSessionScreenshotCountUseCase()

internal fun getGetSessionDeviceInfoUseCase() = SerializeDeviceInfoUseCase()
