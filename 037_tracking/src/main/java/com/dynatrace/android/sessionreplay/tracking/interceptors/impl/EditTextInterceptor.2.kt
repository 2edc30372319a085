package com.dynatrace.android.sessionreplay.tracking.interceptors.impl
