/*
 * Serializable task of one type plus optional parameters, sent as an Intent extra.
 */
package com.dynatrace.android.sessionreplay.core.executor

import java.io.Serializable

internal class Task(taskType: TaskType, val params: Serializable?) : Serializable {
    private val taskType: String = taskType.name

    /**
     * Parsed on each access, so an unknown stored name throws.
     */
    val type: TaskType
        get() = TaskType.valueOf(taskType)

    override fun toString(): String {
        return "Task(taskType='$taskType', params=$params)"
    }

}
