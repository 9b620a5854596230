/*
 * Defines a runnable disk task that can be stopped, asked whether it has stopped, and asked for
 * its device.
 */
package DalmeTix.Threading;

import DalmeTix.ReadWritable;

public interface IDiskWorker extends Runnable
{
    void Stop();
    boolean IsStopped();
    ReadWritable Device();
}
