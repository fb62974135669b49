/*
 * Binds the map model to java.util.HashMap.
 */
package sdr.analysis.pointsto.models;

public class HashMapHandler implements MapHandler
{
    @Override
    public String getHandledClassName()
    {
        return "java.util.HashMap";
    }
}
