/*
 * Binds the set model to java.util.HashSet.
 */
package sdr.analysis.pointsto.models;

public class HashSetHandler implements SetHandler
{
    @Override
    public String getHandledClassName()
    {
        return "java.util.HashSet";
    }
}
