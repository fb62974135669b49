/*
 * Binds the list model to java.util.LinkedList.
 */
package sdr.analysis.pointsto.models;

public class LinkedListHandler implements ListHandler
{
    @Override
    public String getHandledClassName()
    {
        return "java.util.LinkedList";
    }
}
