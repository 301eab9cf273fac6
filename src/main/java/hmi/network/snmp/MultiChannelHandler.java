package hmi.network.snmp;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.WorkerPool;
import org.snmp4j.util.WorkerTask;

/**
 * One UDP socket that the SNMP channels to many agents share: it sends their requests and hands each answer to the
 * request it belongs to. SNMPv1, v2c and v3 (USM) are spoken on it.
 */
public class MultiChannelHandler
{
    private final Snmp snmp;

    /**
     * @param threads how many threads process the incoming messages
     * @param localPort the local UDP port; -1 for any free port
     */
    public MultiChannelHandler(int threads, int localPort) throws IOException
    {
        // At least one thread, since newFixedThreadPool rejects a count below 1.
        MultiThreadedMessageDispatcher dispatcher = new MultiThreadedMessageDispatcher(daemonPool(Math.max(1, threads)),
                new MessageDispatcherImpl());
        DefaultUdpTransportMapping transport = localPort < 0 ? new DefaultUdpTransportMapping()
                : new DefaultUdpTransportMapping(new UdpAddress(localPort));
        // The models are added before listen, so the first incoming message can already be
        // processed.
        snmp = new Snmp(dispatcher, transport);
        addModels(snmp);
        snmp.listen();
    }

    /**
     * The threads that process the incoming messages are daemons: a program whose connections are closed ends when its
     * main thread does.
     */
    private static WorkerPool daemonPool(int threads)
    {
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "SNMP");
            t.setDaemon(true);
            return t;
        });
        return new WorkerPool()
        {
            @Override
            public void execute(WorkerTask task)
            {
                executor.execute(task);
            }

            @Override
            public boolean tryToExecute(WorkerTask task)
            {
                // Always true: the queue of a fixed pool has no bound, so tasks wait in it instead
                // of being refused.
                executor.execute(task);
                return true;
            }

            @Override
            public void stop()
            {
                // stop lets queued tasks finish; cancel interrupts running ones and drops the
                // queue.
                executor.shutdown();
            }

            @Override
            public void cancel()
            {
                executor.shutdownNow();
            }

            @Override
            public boolean isIdle()
            {
                // Idle only when no thread is running and no task is waiting.
                return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
            }
        };
    }

    /**
     * Adds SNMPv1, v2c and v3 with an own USM (MD5 included) to a Snmp session.
     */
    public static void addModels(Snmp snmp)
    {
        // SecurityProtocols is one instance for the whole process, so these additions reach every
        // Snmp session in it. MD5 is added on its own so it is there whatever the defaults hold.
        SecurityProtocols.getInstance().addDefaultProtocols();
        SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthMD5());
        // Each call creates a new local engine ID, so every session gets its own USM; engine boots
        // start at 0.
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());
        snmp.getMessageDispatcher().addMessageProcessingModel(new MPv2c());
        snmp.getMessageDispatcher().addMessageProcessingModel(new MPv3(usm));
    }

    public Snmp getSnmp()
    {
        return snmp;
    }
}
