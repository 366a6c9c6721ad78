package com.talvanix.fiki.interaction

/**
 * The account model handed to a UserCallback (see FikiAlias).
 */
interface IAccountModelInteractor
