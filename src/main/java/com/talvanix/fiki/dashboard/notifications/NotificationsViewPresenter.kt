/*
 * Acts as the presenter between the notifications view and NotificationsModelInteractor. Loading,
 * paging, updating and deleting are all forwarded to the interactor. The initial load also fires
 * the view-facing found and not-found callbacks. The `list` it exposes is the interactor's list,
 * so items the interactor loads show up here without copying. The view is expected to assign the
 * callback properties before calling retrieveNotifications, because unset callbacks are skipped
 * silently.
 */
package com.talvanix.fiki.dashboard.notifications

import com.talvanix.fiki.api.model.FikiUserProfileNotification
import com.talvanix.fiki.common.FikiViewPresentationMarker

class NotificationsViewPresenter(
    private val notificationsModelInteractor: NotificationsModelInteractor
) : FikiViewPresentationMarker {

    /*******************************
     *           Variables
     *******************************/
    val list: MutableList<FikiUserProfileNotification>? = notificationsModelInteractor.list

    /*******************************
     *         Retrieve Data
     *******************************/
    fun retrieveNotifications(
        successCallback: () -> Unit,
        failureCallback: (throwable: Throwable) -> Unit
    ) {
        // On success, onResultsFoundCallback fires even when the returned list is empty. The
        // caller's successCallback always runs after it.
        notificationsModelInteractor.retrieveNotifications(
            {
                onResultsFoundCallback?.invoke()
                successCallback.invoke()
            },
            { throwable ->
                if (list?.isEmpty() == true) {
                    // The not-found callback fires only when a failure leaves a non-null, empty
                    // list. A failure after earlier pages were loaded only reaches
                    // failureCallback.
                    onNoResultsFoundCallback?.invoke()
                }
                failureCallback.invoke(throwable)
            }
        )
    }

    fun retrieveMoreNotifications(
        successCallback: () -> Unit,
        failureCallback: (throwable: Throwable) -> Unit
    ) {
        // Paging passes the caller's callbacks straight through, so neither the found nor the
        // not-found callback is fired for later pages.
        notificationsModelInteractor.retrieveMoreNotifications(
            successCallback,
            failureCallback
        )
    }

    /*******************************
     *          Update Data
     *******************************/
    fun update(
        notification: FikiUserProfileNotification,
        successCallback: () -> Unit,
        failureCallback: (throwable: Throwable) -> Unit
    ) {
        notificationsModelInteractor.update(
            notification, successCallback, failureCallback
        )
    }

    /*******************************
     *          Delete Data
     *******************************/
    fun delete(
        notification: FikiUserProfileNotification,
        successCallback: () -> Unit,
        failureCallback: (throwable: Throwable) -> Unit
    ) {
        notificationsModelInteractor.delete(
            notification, successCallback, failureCallback
        )
    }

    fun deleteAtPosition(
        position: Int,
        successCallback: () -> Unit,
        failureCallback: (throwable: Throwable) -> Unit
    ) {
        // The list reference was read from the interactor once, when the presenter was built. An
        // out-of-range position throws from get. When that list is null, nothing is deleted and
        // neither callback is invoked.
        list?.get(position)?.let { notification ->
            notificationsModelInteractor.delete(
                notification, successCallback, failureCallback
            )
        }
    }

    /*******************************
     *      Bind Call Backs
     *******************************/
    override var onResultsFoundCallback: (() -> Unit)? = null
    /**
     * This is invoked only from the failure branch of retrieveNotifications.
     */
    override var onNoResultsFoundCallback: (() -> Unit)? = null
    override var onBindCallback: (() -> Unit)? = null
    override var onHiddenCallback: (() -> Unit)? = null
    override var onVisibleCallback: (() -> Unit)? = null
}
