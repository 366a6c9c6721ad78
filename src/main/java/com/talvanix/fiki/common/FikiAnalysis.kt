/*
 * Marker interface with no members; implementing it adds no behaviour.
 */
package com.talvanix.fiki.common

interface FikiAnalysis
