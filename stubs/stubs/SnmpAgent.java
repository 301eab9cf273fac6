// Stand-in for a device's SNMP agent: UDP on 127.0.0.1 with a free port, built on SNMP4J. It answers SNMPv1 and
// v2c with one community (other communities get no answer, as on a device) and SNMPv3 authNoPriv (MD5) for one user.
// It holds the system group of SNMPv2-MIB and the table stubEntry of STUB-TABLE-MIB (src/test/resources/stubs), a
// table with two index columns (an Integer32 and an OCTET STRING) and a RowStatus column: createAndGo/createAndWait
// create a row, destroy removes it, stubValue must lie in 0..1000 (else wrongValue). GET, GETNEXT, GETBULK and SET.
// process() answers an SNMP message handed over by another carrier (DeviceHttpServer's SNMP over HTTP).
package stubs;

import hmi.network.snmp.MultiChannelHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportStateReference;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.AbstractTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpAgent implements CommandResponder, AutoCloseable
{
    private static final OID SYSTEM = new OID("1.3.6.1.2.1.1");
    private static final OID SYS_UP_TIME = new OID("1.3.6.1.2.1.1.3.0");
    private static final OID STUB_ENTRY = new OID("1.3.6.1.3.4711.1.1");
    private static final int COL_NAME = 3;
    private static final int COL_VALUE = 4;
    private static final int COL_STATUS = 5;

    private final TreeMap<OID, Variable> data = new TreeMap<>();
    private final String community;
    private final Snmp snmp;
    private final DefaultUdpTransportMapping udp;
    private final MessageFeed feed = new MessageFeed();
    private final long start = System.currentTimeMillis();

    public SnmpAgent(String community, String user, String authPassword) throws IOException
    {
        this.community = community;
        system(1, new OctetString("SNMP agent stand-in"));
        system(2, new OID("1.3.6.1.3.4711"));
        system(4, new OctetString("admin@localhost"));
        system(5, new OctetString("stub-agent"));
        system(6, new OctetString("lab"));
        system(7, new Integer32(72));
        row("1.1.97", "first", 10);
        row("2.2.98.99", "second", 20);
        udp = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName("127.0.0.1"), 0));
        snmp = new Snmp(new MessageDispatcherImpl(), udp);
        snmp.addTransportMapping(feed);
        MultiChannelHandler.addModels(snmp);
        OctetString engineID = new OctetString(((MPv3) snmp.getMessageProcessingModel(MPv3.ID)).getLocalEngineID());
        snmp.getUSM().addUser(new OctetString(user), engineID, new UsmUser(new OctetString(user), AuthMD5.ID, new OctetString(authPassword), null, null));
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    private void system(int column, Variable value)
    {
        data.put(new OID(SYSTEM).append(column).append(0), value);
    }

    private void row(String index, String name, int value)
    {
        data.put(new OID(STUB_ENTRY).append(COL_NAME).append(index), new OctetString(name));
        data.put(new OID(STUB_ENTRY).append(COL_VALUE).append(index), new Integer32(value));
        data.put(new OID(STUB_ENTRY).append(COL_STATUS).append(index), new Integer32(1));
    }

    public int getPort()
    {
        return udp.getListenAddress().getPort();
    }

    /**
     * Answers one SNMP message.
     *
     * @return the answer, or null when there is none (e.g. a wrong community)
     */
    public synchronized byte[] process(byte[] message)
    {
        feed.answer = null;
        feed.receive(message);
        return feed.answer;
    }

    @Override
    public synchronized void processPdu(CommandResponderEvent event)
    {
        PDU request = event.getPDU();
        event.setProcessed(true);
        if (request == null || event.getMessageProcessingModel() != MPv3.ID && !community.equals(new String(event.getSecurityName()))) {
            return;
        }
        boolean v1 = event.getMessageProcessingModel() == MPv1.ID;
        data.put(SYS_UP_TIME, new TimeTicks((System.currentTimeMillis() - start) / 10));
        PDU response = (PDU) request.clone();
        response.clear();
        response.setRequestID(request.getRequestID());
        response.setType(PDU.RESPONSE);
        response.setErrorStatus(PDU.noError);
        response.setErrorIndex(0);
        switch (request.getType()) {
            case PDU.GET:
            case PDU.GETNEXT:
                for (int i = 0; i < request.size() && response.getErrorStatus() == PDU.noError; i++) {
                    response.add(lookUp(request.get(i).getOid(), request.getType() == PDU.GETNEXT, v1, response, i));
                }
                break;
            case PDU.GETBULK:
                getBulk(request, response);
                break;
            case PDU.SET:
                set(request, response, v1);
                break;
            default:
                return;
        }
        if (response.getErrorStatus() != PDU.noError) {
            int status = response.getErrorStatus();
            int index = response.getErrorIndex();
            response.clear();
            response.setRequestID(request.getRequestID());
            response.addAll(request.getVariableBindings());
            response.setErrorStatus(status);
            response.setErrorIndex(index);
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(), event.getSecurityName(),
                    event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
        } catch (MessageException ex) {
            // the answer could not be sent: the manager times out
        }
    }

    private VariableBinding lookUp(OID oid, boolean next, boolean v1, PDU response, int i)
    {
        OID found = next ? data.higherKey(oid) : data.containsKey(oid) ? oid : null;
        if (found != null) {
            return new VariableBinding(found, data.get(found));
        }
        if (v1) {
            response.setErrorStatus(PDU.noSuchName);
            response.setErrorIndex(i + 1);
        }
        // Only the last sub-identifier is cut off, so an instance of a stubEntry column whose
        // unknown index has more than one sub-identifier, e.g. column 3 with index 9.9, gets
        // noSuchObject in this stub. An agent following RFC 3416 answers noSuchInstance there,
        // because the column object exists.
        OID parent = new OID(oid).trim();
        OID ceiling = data.ceilingKey(parent);
        return new VariableBinding(oid, next ? Null.endOfMibView
                : ceiling != null && ceiling.startsWith(parent) ? Null.noSuchInstance : Null.noSuchObject);
    }

    private void getBulk(PDU request, PDU response)
    {
        int nonRepeaters = Math.min(request.getNonRepeaters(), request.size());
        for (int i = 0; i < nonRepeaters; i++) {
            response.add(lookUp(request.get(i).getOid(), true, false, response, i));
        }
        OID[] cursor = new OID[request.size() - nonRepeaters];
        for (int r = 0; r < cursor.length; r++) {
            cursor[r] = request.get(nonRepeaters + r).getOid();
        }
        // The reply grows until max-repetitions is reached or every cursor has hit the end of the
        // MIB view. Unlike an agent following RFC 3416, this stub does not drop repetitions to
        // keep the reply within event.getMaxSizeResponsePDU().
        for (int rep = 0; rep < request.getMaxRepetitions() && cursor.length > 0; rep++) {
            boolean more = false;
            for (int r = 0; r < cursor.length; r++) {
                VariableBinding vb = lookUp(cursor[r], true, false, response, r);
                cursor[r] = vb.getOid();
                more |= !vb.isException();
                response.add(vb);
            }
            if (!more) {
                break;
            }
        }
    }

    private void set(PDU request, PDU response, boolean v1)
    {
        Map<OID, Variable> changes = new TreeMap<>();
        for (int i = 0; i < request.size(); i++) {
            VariableBinding vb = request.get(i);
            int error = check(vb, request);
            if (error != PDU.noError) {
                if (v1) {
                    error = error == PDU.notWritable || error == PDU.noCreation ? PDU.noSuchName : PDU.badValue;
                }
                response.setErrorStatus(error);
                response.setErrorIndex(i + 1);
                return;
            }
            changes.put(vb.getOid(), vb.getVariable());
            response.add(vb);
        }
        for (Map.Entry<OID, Variable> change : changes.entrySet()) {
            OID oid = change.getKey();
            if (oid.startsWith(STUB_ENTRY) && oid.get(STUB_ENTRY.size()) == COL_STATUS) {
                OID index = suffix(oid);
                int status = change.getValue().toInt();
                if (status == 6) {
                    for (int column = COL_NAME; column <= COL_STATUS; column++) {
                        data.remove(new OID(STUB_ENTRY).append(column).append(index));
                    }
                    continue;
                }
                // The stub never checks whether the row's other columns are set: createAndWait
                // always leaves notInService(2) and createAndGo always leaves active(1). Under RFC
                // 2579, a row that lacks a column the agent needs becomes notReady(3) after
                // createAndWait, and createAndGo on it fails with inconsistentValue.
                change.setValue(new Integer32(status == 4 ? 1 : status == 5 ? 2 : status));
            }
            data.put(oid, change.getValue());
        }
    }

    private static OID suffix(OID oid)
    {
        return new OID(oid.getValue(), STUB_ENTRY.size() + 1, oid.size() - STUB_ENTRY.size() - 1);
    }

    /**
     * @return the error-status (RFC 3416) a SET of this variable gets
     */
    private int check(VariableBinding vb, PDU request)
    {
        OID oid = vb.getOid();
        Variable value = vb.getVariable();
        if (oid.startsWith(SYSTEM) && oid.size() == SYSTEM.size() + 2 && oid.last() == 0 && oid.get(SYSTEM.size()) >= 4 && oid.get(SYSTEM.size()) <= 6) {
            return value instanceof OctetString ? PDU.noError : PDU.wrongType;
        }
        if (!oid.startsWith(STUB_ENTRY) || oid.size() <= STUB_ENTRY.size() + 1) {
            return PDU.notWritable;
        }
        int column = oid.get(STUB_ENTRY.size());
        OID index = suffix(oid);
        boolean exists = data.containsKey(new OID(STUB_ENTRY).append(COL_STATUS).append(index));
        if (column == COL_NAME) {
            return !(value instanceof OctetString) ? PDU.wrongType : exists || creates(request, index) ? PDU.noError : PDU.noCreation;
        } else if (column == COL_VALUE) {
            if (!(value instanceof Integer32)) {
                return PDU.wrongType;
            }
            return value.toInt() < 0 || value.toInt() > 1000 ? PDU.wrongValue : exists || creates(request, index) ? PDU.noError : PDU.noCreation;
        } else if (column == COL_STATUS) {
            if (!(value instanceof Integer32)) {
                return PDU.wrongType;
            }
            int status = value.toInt();
            if (status < 1 || status > 6 || status == 3) {
                return PDU.wrongValue;
            }
            return exists == (status == 4 || status == 5) ? PDU.inconsistentValue : PDU.noError;
        }
        return PDU.notWritable;
    }

    private static boolean creates(PDU request, OID index)
    {
        for (VariableBinding vb : request.getVariableBindings()) {
            OID oid = vb.getOid();
            if (oid.startsWith(STUB_ENTRY) && oid.size() > STUB_ENTRY.size() && oid.get(STUB_ENTRY.size()) == COL_STATUS && suffix(oid).equals(index)
                    && (vb.getVariable().toInt() == 4 || vb.getVariable().toInt() == 5)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() throws IOException
    {
        snmp.close();
    }

    /**
     * Hands the messages of process() to the agent and keeps its answer.
     */
    private static class MessageFeed extends AbstractTransportMapping<TcpAddress>
    {
        private final TcpAddress peer = new TcpAddress(InetAddress.getLoopbackAddress(), 0);
        private byte[] answer;

        void receive(byte[] message)
        {
            fireProcessMessage(peer, ByteBuffer.wrap(message),
                    new TransportStateReference(this, peer, null, SecurityLevel.undefined, SecurityLevel.undefined, false, null));
        }

        @Override
        public Class<? extends Address> getSupportedAddressClass()
        {
            return TcpAddress.class;
        }

        @Override
        public TcpAddress getListenAddress()
        {
            return peer;
        }

        @Override
        public void sendMessage(TcpAddress address, byte[] message, TransportStateReference tmStateReference, long timeoutMillis, int maxRetries)
        {
            answer = message;
        }

        @Override
        public void listen()
        {
        }

        @Override
        public void close()
        {
        }
    }

    public static void main(String[] args) throws Exception
    {
        String c = args.length > 0 ? args[0] : "public";
        String u = args.length > 1 ? args[1] : "admin";
        String p = args.length > 2 ? args[2] : "private12";
        SnmpAgent agent = new SnmpAgent(c, u, p);
        System.out.println("SNMP agent stand-in on 127.0.0.1:" + agent.getPort() + " (community " + c + ", SNMPv3 user " + u + " / MD5 " + p + ")");
        Thread.currentThread().join();
    }
}
