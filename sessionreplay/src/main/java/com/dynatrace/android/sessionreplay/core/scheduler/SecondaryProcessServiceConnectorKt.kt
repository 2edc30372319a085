package com.dynatrace.android.sessionreplay.core.scheduler
