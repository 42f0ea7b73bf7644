/*
 * A single process-wide manager records, for each kind of exclusive access, the `Runnable` that
 * interrupts its current holder. Beginning access runs the previous holder's interrupt and claims
 * every dependency as well, so VIDEO also claims AUDIO. Only weak references are kept, so a holder
 * whose `Runnable` has been collected is not interrupted.
 */
package com.brisalio.util;

import com.google.common.collect.Maps;

import java.lang.ref.WeakReference;
import java.util.EnumMap;

public class ExclusiveManager
{
    public enum Access
    {
        AUDIO,
        VIDEO(AUDIO)
        ;

        private final Access[] dependencies;

        Access(Access... dependencies)
        {
            this.dependencies = dependencies;
        }
    }

    private static final ExclusiveManager instance = new ExclusiveManager();

    private final EnumMap<Access, WeakReference<Runnable>> accessToInterrupt =
        Maps.<Access, WeakReference<Runnable>>newEnumMap(Access.class);

    private ExclusiveManager()
    {
    }
    
    public static ExclusiveManager get()
    {
        return instance;
    }

    public void beginExclusiveAccess(Access access, Runnable interrupt)
    {
        // The new interrupt is stored first and the previous one then runs; a holder that begins
        // the same access twice interrupts itself.
        WeakReference<Runnable> interruptCurrentAccessRef = accessToInterrupt.put(access, new WeakReference<Runnable>(interrupt));
        if (interruptCurrentAccessRef != null)
        {
            Runnable interruptCurrentAccess = interruptCurrentAccessRef.get();
            if (interruptCurrentAccess != null)
                interruptCurrentAccess.run();
        }
        
        // Each dependency is claimed recursively with the same interrupt.
        for (Access accessDependency : access.dependencies)
            beginExclusiveAccess(accessDependency, interrupt);
    }

}
