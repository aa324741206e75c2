package com.pelberio.mika.takeover

/**
 * The queue of tasks waiting for the user to take over the phone (one takeover at a time).
 * [com.pelberio.mika.task.ResourceScheduler] holds the single instance the tasks share.
 */
class TakeoverQueue
