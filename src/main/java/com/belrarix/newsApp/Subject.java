/*
 * Declares observer registration and notification, plus a read and start pair for a delete status
 * flag, for implementers in this package.
 */
package com.belrarix.newsApp;

import java.util.Observer;

interface Subject{

    public abstract void addObserver (Observer observer);
    public abstract void	removeObserver (Observer observer);
    void notifyObserver(Observer observer, Object arg);
    public abstract boolean readDeleteStatus ();
    public abstract void startDelete(boolean read);


}
