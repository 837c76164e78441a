/*
 * Maps a class to the ObjectFactory that builds its instances.
 */
package reflect.provider;

import reflect.factory.ObjectFactory;

/**
 * Atgriež {@link ObjectFactory} dotajai klasei.
 */

public interface FactoryProvider 
{
    public abstract ObjectFactory getFactory(Class type);
}
