/*
 * Callbacks for a print job's outcome; PrinterSDK posts each on the main thread.
 */
package com.selderix.printer;

public abstract class PrintListener{
    public abstract void printError(PrinterConnector.PrinterResult result);
    public abstract void printSuccess();
}
