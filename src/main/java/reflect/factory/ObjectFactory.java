/*
 * Interface for making new objects without naming their class.
 */
package reflect.factory;

/**
 * Izveido jaunas objektu instances.
 */

public interface ObjectFactory 
{
    public abstract Object newInstance();
}
