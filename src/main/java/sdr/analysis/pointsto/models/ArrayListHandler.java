/*
 * Binds the list model to java.util.ArrayList.
 */
package sdr.analysis.pointsto.models;

public class ArrayListHandler implements ListHandler
{
    @Override
    public String getHandledClassName()
    {
        return "java.util.ArrayList";
    }
}
