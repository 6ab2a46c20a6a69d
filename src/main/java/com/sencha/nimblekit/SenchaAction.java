package com.sencha.nimblekit;

/**
 * The base class of the actions that <code>Sencha.action</code> finds by "Class#method". Each action
 * has a static <code>sharedInstance()</code> and a public method for each command, taking the
 * command's JSON string.
 */
public abstract class SenchaAction {
}
