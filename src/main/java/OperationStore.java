/*
 * Keeps payment operations and per-day report totals in two MIDP record stores and mirrors them in
 * memory. The constructor loads and trims both stores. addOperation, beginOperation,
 * completeOperation and setOperationState then change records, each writing to the store before
 * the in-memory state, the StatsModel counters, the owner or the listener. Operations are held
 * sorted by ascending record id, so findOperation can binary-search them while getOperation serves
 * them newest first. Reports are held with the current day at index 0, where addReport accumulates
 * totals or inserts a new day.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

final public class OperationStore implements ItemList
{
    /**
     * Public for callers; closeStores and deleteStores check it for null because loading may fail
     * before it is opened.
     */
    public RecordStore operationStore = null; // хранилище операций
    public RecordStore reportStore = null;
    /**
     * Sorted by ascending record id over the first operationCount slots; addOperation always
     * leaves at least one free slot past them.
     */
    private OperationRecord[] operations = null;
    
    public int operationCount = 0;
    /**
     * Fixed length once loaded; unused trailing slots are null, and index 0 is the day addReport
     * updates.
     */
    public Sample[] reports;
    private MRMA owner = null;
    
    public StatsModel stats = null;
    
    /**
     * Notified after any change to the operation list so a visible list can redraw.
     */
    public ScrollableList storeListener = null;
    
    public OperationStore( MRMA owner, final StatsModel stats, 
            int reportCount, int operationCount ) throws RecordStoreFullException, UnexpectedFailureException
    {
        this.stats = stats;
        this.owner = owner;
        
        // Operations load before reports, so a failure while loading reports still closes the
        // already opened operation store.
        try
        {
            loadOperations( operationCount );
            loadReports( reportCount );
        }
        catch( RecordStoreFullException expt ) { closeStores(); throw expt; }
        catch( Exception expt )
        {
            closeStores();
            throw new UnexpectedFailureException( "OperationStore.new", expt );
        }
    }
    
    /**
     * Creates the store if it does not exist, private to this suite and not writable by other
     * suites.
     */
    private static RecordStore openStore( String name ) throws RecordStoreException
    {
        return RecordStore.openRecordStore( name, true, 
                RecordStore.AUTHMODE_PRIVATE, false );
    }
    
    private void loadOperations( int maxCount ) throws RecordStoreException
    {
        operationStore = openStore( "mrma.operation" );
        RecordEnumeration operationEnumeration = operationStore.enumerateRecords(
                null, null, false );

        int count = operationEnumeration.numRecords();
        // Sixteen spare slots leave room for operations added later before the array has to grow.
        operations = new OperationRecord[count + 16];
        operationCount = 0;
        if( count == 0 )
        {
            operationEnumeration.destroy();
            return;
        }
        // заполнение списка
        while( operationEnumeration.hasNextElement() )
            try
            {
                int id = operationEnumeration.nextRecordId();
                byte[] data = operationStore.getRecord( id );
                // создание новой операции и добавление в список
                OperationRecord record = new OperationRecord( id, data );
                operations[operationCount++] = record;
                stats.increment( record.getStateGroup() );
            }
            catch( Exception expt ) { }
        operationEnumeration.destroy();
        // существующие записи расположены не в том порядке
        TextUtil.sort( operations, operationCount, new ItemComparator() {
            public final int compare( Object object1, Object object2 )
            {
                long key1 = ( (OperationRecord)object1 ).id;
                long key2 = ( (OperationRecord)object2 ).id;
                
                return key1 > key2
                    ? 1 : ( key1 < key2 ? -1 : 0  );
            }
        } );
        // Applies the size and space limits as soon as the data is loaded; an empty store returns
        // early above and skips this.
        trimOperations( maxCount );
    }
    
    private void loadReports( int maxCount ) throws RecordStoreException
    {
        reportStore = openStore( "mrma.report" );
        RecordEnumeration reportEnumeration = reportStore.enumerateRecords(
                null, null, false );
        int count = reportEnumeration.numRecords();
        // Sized to hold every stored record for sorting. For example, 12 stored with maxCount 10
        // gives 12 slots, while 3 stored gives 10.
        reports = new Sample[count > maxCount ? count : maxCount];
        int sampleCount = 0;
        if( count > 0 )
        {
            while( reportEnumeration.hasNextElement() )
                try
                {
                    final int id = reportEnumeration.nextRecordId();
                    // The record id is assigned in an instance initializer, so the anonymous
                    // subclass can capture the final local id.
                    reports[sampleCount] = new Sample( reportStore.getRecord( id ) ) {
                        {
                            storeId = id;
                        }
                        // Layout: the day, then five pairs of a short count and a long sum, one
                        // pair per report type 0 to 4 as used by addReport.
                        public final byte[] toBytes() throws IOException
                        {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream( bos );
                            Amount.writeTo( out, day );
                            for( int i = 0; i < 5; ++i )
                            {
                                out.writeShort( counts[i] );
                                out.writeLong( sums[i] );
                            }
                            out.close();
                            return bos.toByteArray();
                        }
                    };
                    // counted only once its record is read, so an unreadable one is skipped
                    sampleCount++;
                }
                catch( Exception expt ) { }
            // существующие записи расположены не в том порядке
            TextUtil.sort( reports, sampleCount, new ItemComparator() {
                public final int compare( Object object1, Object object2 )
                {
                    return ( (Sample)object2 ).day.compareDate(
                            ( (Sample)object1 ).day );
                }
            } );
            // Deletes from the end of the sorted array. With 12 loaded and maxCount 10, the
            // records in slots 11 and 10 are deleted, and a failed delete leaves that record in
            // the store.
            while( sampleCount > maxCount )
            {
                --sampleCount;
                try { reportStore.deleteRecord( reports[sampleCount].storeId ); }
                catch( RecordStoreException expt ) { }
            }
            // Shrinks the array to exactly maxCount slots, so addReport's shift keeps at most
            // maxCount days in memory.
            if( reports.length > maxCount )
            {
                Sample[] temp = new Sample[maxCount];
                System.arraycopy( reports, 0, temp, 0, maxCount );
                reports = temp;
            }
        }
        reportEnumeration.destroy();
        for( int i = sampleCount; i < maxCount; ++i )
            reports[i] = null;
    }
    
    /**
     * Exceptions are ignored so that both stores get a close attempt even if the first close
     * fails.
     */
    private void closeStores()
    {
        if( operationStore != null )
            try { operationStore.closeRecordStore(); }
            catch( Exception expt ) { }
        if( reportStore != null )
            try { reportStore.closeRecordStore(); }
            catch( Exception expt ) { }
    }
    
    public final void deleteStores()
    {
        // MIDP refuses to delete a record store that is still open, so both are closed first.
        closeStores();
        try { RecordStore.deleteRecordStore( "mrma.operation" ); }
        catch( Exception expt ) { }
        try { RecordStore.deleteRecordStore( "mrma.report" ); }
        catch( Exception expt ) { }
    }
    
    public final int getStoreSize() throws RecordStoreException
    {
        return operationStore.getSize();
    }
    
    public final int getFreeSpace() throws RecordStoreException
    {
        return operationStore.getSizeAvailable();
    }
    
    /**
     * Compacts the array in place. i reads every element, index is the write position, and
     * removeCount tracks how many operations remain. For example, with 12 operations, maxCount 10
     * and removable records in the first three slots, slots 0 and 1 are deleted (removeCount 12 to
     * 10), slot 2 is kept, and 10 remain.
     */
    public final synchronized void trimOperations( int maxCount )
    { 
        try
        {
            // Used space at least three times the free space forces removal of every removable
            // operation, whatever maxCount is.
            boolean trimByState = operationStore.getSize() >= 
                    operationStore.getSizeAvailable() * 3;
            if( operationCount > maxCount || trimByState )
            {
                int index = 0;
                // index is zero here, so this starts at operationCount.
                int removeCount = operationCount - index;
                for( int i = 0; i < operationCount; ++i )
                {
                    OperationRecord record = operations[index] = operations[i];
                    // удалять можно только операции в состояниях 5 и 7
                    boolean canRemove = ( record.state == OperationRecord.STATE_COMPLETED ) ||
                                        ( record.state == OperationRecord.STATE_REFUND_ASYNC );
                    // Only COMPLETED and REFUND_ASYNC are removed, oldest first because the list is
                    // sorted by id. Removal stops once the remaining count reaches maxCount, unless
                    // trimming is forced by space.
                    if( canRemove && ( removeCount > maxCount || trimByState ) )
                        try
                        {
                            operationStore.deleteRecord( record.id );
                            // A zero id marks a record that is no longer in the store, for any
                            // caller still holding a reference to it.
                            record.id = 0;
                            // сокращение списка
                            --removeCount;
                            // the status counters follow the list
                            stats.stats[ record.getStateGroup() ]--;
                        }
                        catch( Exception expt ) { ++index; }
                    else
                        ++index;
                }
                if( operationCount > index )
                {
                    // Clears the slots past the compacted end so that the removed records are no
                    // longer referenced.
                    while( operationCount > index )
                        operations[--operationCount] = null;
                    if( storeListener != null )
                        storeListener.refresh();
                }
            }
        }
        catch( Exception expt ) { }
    }
    
    public final int size()
    {
        return operationCount;
    }
    
    public final OperationRecord getOperation( int index )
    {
        if( index >= operationCount )
            return null;
        // Reverse indexing: index 0 is the last element, the highest id and so the most recently
        // added operation. An index at or past operationCount yields null.
        return operations[operationCount - index - 1];
    }
    
    /**
     * Binary search over ascending ids, returning null when the id is absent or the list is empty
     * (end starts at -1).
     */
    public final OperationRecord findOperation( long id )
    {
        int start = 0, end = operationCount - 1;
        while( start <= end )
        {
            int pivot = ( start + end ) >> 1;
            long found = operations[pivot].id;
            if( found < id )
                start = pivot + 1;
            else
                if( found > id )
                    end = pivot - 1;
                else
                    return operations[pivot];
        }
        return null;
    }
    
    public final ListItem itemAt( int index )
    {
        return getOperation( index );
    }
    
    public final boolean isReadOnly()
    {
        return true;
    }
    
    public final boolean hasImages()
    {
        return true;
    }
    
    public final synchronized void addOperation( OperationRecord record )
            throws UnexpectedFailureException, RecordStoreFullException
    {
        try
        {
            // The start date is set before serialising, so the stored bytes include it.
            record.startDate = Amount.now();
            byte[] data = record.toBytes();
            // The record is written to the store first; if addRecord throws, the in-memory list,
            // reports and counters are left untouched.
            record.id = operationStore.addRecord( data, 0, data.length );
            // выделение памяти
            if( operationCount + 1 == operations.length )
            {
                OperationRecord[] operations2 = new OperationRecord[operations.length + 16];
                System.arraycopy( operations, 0, operations2, 0, operationCount );
                operations = operations2;
            }
            operations[operationCount++] = record;
            // сохранение отчета
            addReport( record.startDate, (byte)0, record.amount );
            stats.increment( record.getStateGroup() );
            if( storeListener != null )
                storeListener.refresh();
        }
        catch( RecordStoreFullException expt ) { throw expt; }
        catch( Exception expt ) 
        {
            throw new UnexpectedFailureException( "OperationStore.add", expt );
        }
    }
    
    public final boolean beginOperation( OperationRecord record ) 
            throws UnexpectedFailureException, RecordStoreFullException
    {
        // Locking the record keeps the state check and the state change together against other
        // threads changing the same record.
        synchronized( record )
        {
            if( record.isEditable() ) 
            {
                int oldCategory = record.getStateGroup();
                // PENDING_PROCESS is set before saving, and saveOperation moves the status counter
                // from the old category to the new one.
                record.state = OperationRecord.STATE_PENDING_PROCESS;
                saveOperation( record, oldCategory );
                return true;
            }
        }
        return false;
    }

    public final boolean completeOperation( OperationRecord record ) 
            throws UnexpectedFailureException, RecordStoreFullException
    {
        // Only a finished operation can move to STATE_REFUND; it is stamped with the payment time
        // and counted in report type 4.
        synchronized( record )
        {
            if( record.isFinished() ) 
            {
                int oldCategory = record.getStateGroup();
                record.state = OperationRecord.STATE_REFUND;
                record.paidDate = Amount.now();
                saveOperation( record, oldCategory );
                addReport( record.paidDate, (byte)4, record.amount );
                return true;
            }
        }
        return false;
    }

    public final boolean setOperationState( OperationRecord record, short serviceCode, 
            long time, String text, String note ) throws UnexpectedFailureException,
            RecordStoreFullException
    {
        synchronized( record )
        {
            // nextState decides the transition from the service code; if it yields the current
            // state, nothing is stored and false is returned.
            byte newState = record.nextState( serviceCode );
            if( record.state != newState ) 
            {
                int oldCategory = record.getStateGroup();
                record.state = newState;
                record.code = serviceCode;
                record.deadline = time;
                record.comment = text;
                record.note = note;

                switch( newState )
                {
                    case OperationRecord.STATE_FATAL:
                    case OperationRecord.STATE_COMPLETED:
                    case OperationRecord.STATE_CANCELLED:
                        // The end time is set only for the three terminal states, and before
                        // saveOperation, so it is written with the record.
                        record.endDate = Amount.now();
                        break;
                }
                saveOperation( record, oldCategory );
                // сохранение отчета и обновление записи
                switch( newState )
                {
                    // FATAL maps to report type 2, COMPLETED to type 1 and CANCELLED to type 3.
                    // Other states add no report.
                    case OperationRecord.STATE_FATAL:
                        addReport( record.endDate, (byte)2, record.amount );
                        break;
                    case OperationRecord.STATE_COMPLETED:
                        addReport( record.endDate, (byte)1, record.amount );
                        break;
                    case OperationRecord.STATE_CANCELLED:
                        addReport( record.endDate, (byte)3, record.amount );
                        break;
                }
            }
            else
                return false;
        }
        return true;
    }
    
    /**
     * Overwrites the record under its existing id. Counters, the owner and the listener are
     * updated only after the write succeeds, so a failed write leaves them unchanged.
     */
    private synchronized void saveOperation( OperationRecord record, int oldCategory ) 
            throws UnexpectedFailureException, RecordStoreFullException
    {
        try
        {
            byte[] data = record.toBytes();
            operationStore.setRecord( record.id, data, 0, data.length );
            stats.move( oldCategory, record.getStateGroup() );
            owner.operationChanged( record );
            if( storeListener != null )
                storeListener.refresh();
        }
        catch( RecordStoreFullException expt ) { throw expt; }
        catch( Exception expt ) 
        {
            throw new UnexpectedFailureException( "OperationStore.updateOperation", expt );
        }
    }
    
    private synchronized void addReport( Amount key, byte operationType, 
            long amount ) throws UnexpectedFailureException,
            RecordStoreFullException
    {
        try
        {
            // обновление последнего отчета либо создание нового
            Sample report = reports[0];
            // Only the entry at index 0 is checked, so an operation on a date that matches an
            // older entry still creates a new entry.
            if( report != null && key.sameDate( report.day ) )
            {
                report.counts[operationType]++;
                report.sums[operationType] += amount;
                byte[] data = report.toBytes();
                reportStore.setRecord( report.storeId, data, 0, data.length );
            }
            else
            {
                // Serialises in the same layout as the reports read by loadReports, so new and
                // loaded entries can be stored alike.
                report = new Sample() {
                    public final byte[] toBytes() throws IOException
                    {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream( bos );
                        Amount.writeTo( out, day );
                        for( int i = 0; i < 5; ++i )
                        {
                            out.writeShort( counts[i] );
                            out.writeLong( sums[i] );
                        }
                        out.close();
                        return bos.toByteArray();
                    }
                };
                report.day = key;
                report.counts[operationType]++;
                report.sums[operationType] += amount;
                byte[] data = report.toBytes();
                report.storeId = reportStore.addRecord( data, 0, data.length );
                // Shifts every entry one slot right, dropping the last one from memory; its record
                // stays in the store until loadReports trims past maxCount on a later load.
                System.arraycopy( reports, 0, reports, 1, reports.length - 1 );
                reports[0] = report;
            }
        }
        catch( RecordStoreFullException expt ) { throw expt; }
        catch( Exception expt ) 
        {
            throw new UnexpectedFailureException( "OperationStore.addReport", expt );
        }
    }
}
