/*
 * Keeps the messages screen's presentation callbacks and forwards message retrieval, paging,
 * update and delete to the application-wide messages interactor. The constructor interactor is
 * used only to read the shared list once, and that list decides whether the no-results callback
 * fires. A first retrieval fires the results-found callback before the caller's own success
 * callback. Archiving changes the message in place and then goes through delete.
 */
package com.talvanix.fiki.dashboard.messages

import com.talvanix.fiki.FikiApplication
import com.talvanix.fiki.api.model.FikiUserProfileMessage
import com.talvanix.fiki.common.FikiViewPresentationMarker

class MessagesViewPresenter(messagesModelInteractor: MessagesModelInteractor): FikiViewPresentationMarker {
    override var onBindCallback: (() -> Unit)? = null
    override var onHiddenCallback: (() -> Unit)? = null
    override var onVisibleCallback: (() -> Unit)? = null
    override var onResultsFoundCallback: (() -> Unit)? = null
    override var onNoResultsFoundCallback: (() -> Unit)? = null

    /**
     * This is read once at construction, so a null list stays null for this presenter's lifetime.
     */
    val list: MutableList<FikiUserProfileMessage>? = messagesModelInteractor.list

    fun retrieveMessages(successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        FikiApplication.messagesModelInteractor.retrieveMessages(
            {
                onResultsFoundCallback?.invoke()
                successCallback()
            },
            { throwable ->
                if (list?.isEmpty() == true) {
                    onNoResultsFoundCallback?.invoke()
                }
                failureCallback(throwable)
            }
        )
    }
    fun retrieveMoreMessages(successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        FikiApplication.messagesModelInteractor.retrieveMoreMessages(successCallback, failureCallback)
    }

    fun update(message: FikiUserProfileMessage, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        FikiApplication.messagesModelInteractor.update(message, successCallback, failureCallback)
    }
    fun delete(message: FikiUserProfileMessage, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit) {
        FikiApplication.messagesModelInteractor.delete(message, successCallback, failureCallback)
    }
    fun archiveMessagesAtPosition(position: Int, successCallback: () -> Unit, failureCallback: (Throwable) -> Unit): Unit {
        // When the list exists, position must be within 0 until its size or get throws, and a null
        // list means neither callback ever runs.
        val message = list?.get(position)
        if (message != null) {
            message.archived = 1
            delete(message, successCallback, failureCallback)
        }
    }
}
