/*
 * Keeps named operation templates in a record store and lists them through ItemList. The
 * constructor loads every readable record and sorts it by name. addTemplate appends new templates
 * at the end without re-sorting, saveTemplate overwrites one in place and dropTemplate removes one
 * by its list index. Each change goes to the store under the template's storeId.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Сохранение операций в виде шаблонов.
 */
public final class TemplateStore implements ItemList
{
    /**
     * Хранилище операций.
     */
    private RecordStore store = null;
    
    /**
     * Содержит сохраненные в хранилище операции.
     */
    private StoredRecord[] entries = null;
    
    
    /**
     * Количество загруженных операций.
     */
    public int count = 0;
    
    /**
     * Попытка открыть хранилище операций. Если хранилище не
     * удасться открыть/создать - исключение.
     */
    public TemplateStore() throws RecordStoreException
    {
        store = RecordStore.openRecordStore( "mrma.templates", true,
                RecordStore.AUTHMODE_PRIVATE, false );
        RecordEnumeration enumeration = store.enumerateRecords(
                null, null, false );
        int rec = enumeration.numRecords();
        // Four spare slots give room for new templates; unreadable records are skipped, so count
        // can end below rec.
        entries = new StoredRecord[rec + 4];
        count = 0;
        if( rec > 0 )
        {
            // заполнение списка
            while( enumeration.hasNextElement() )
                try
                {
                    int id = enumeration.nextRecordId();
                    byte[] data = store.getRecord( id );
                    entries[count] = new StoredRecord( id, data );
                    count++;
                }
                catch( Exception expt ) { }
            // существующие записи расположены не в том порядке
            TextUtil.sort( entries, count, new ItemComparator() {
                public final int compare( Object object1, Object object2 )
                {
                    return ( (StoredRecord)object1 ).name.compareTo( 
                            ( (StoredRecord)object2 ).name );
                }
            } );
        }
        enumeration.destroy();
    }
    
    /**
     * Добавление записи в хранилище, поддержка списка id
     * хранилищ.
     */
    public final void addTemplate( String name, 
            OperationRecord operation ) throws RecordStoreFullException, 
            UnexpectedFailureException
    {
        try
        {
            StoredRecord entry = new StoredRecord( name, operation );
            byte[] data = entry.toBytes();
            // The record is stored before it is added to the array, so a failed add leaves the
            // list unchanged.
            entry.storeId = store.addRecord( data, 0, data.length );
            // Grows by four when only one slot is left, keeping at least one slot free past count.
            if( count + 1 == entries.length ) // выделение памяти
            {
                StoredRecord[] data2 = new StoredRecord[entries.length + 4];
                System.arraycopy( entries, 0, data2, 0, count );
                entries = data2;
            }
            entries[count++] = entry;
        }
        catch( RecordStoreFullException expt ) { throw expt; }
        catch( Exception expt )
        {
            throw new UnexpectedFailureException( "addTemplate", expt );
        }
    }
    
    /**
     * Overwrites the stored record under its storeId; the array entry is the same object, so
     * nothing in memory needs changing.
     */
    public final void saveTemplate( StoredRecord record ) throws RecordStoreFullException, 
            UnexpectedFailureException
    {
        try
        {
            byte[] data = record.toBytes();
            store.setRecord( record.storeId, data, 0, data.length );
        }
        catch( RecordStoreFullException expt ) { throw expt; }
        catch( Exception expt )
        {
            throw new UnexpectedFailureException( "addTemplate", expt );
        }
    }
    
    /**
     * Удаление записи с заданным индексом.
     */
    public final void dropTemplate( int index ) throws UnexpectedFailureException
    {
        try
        {
            // Reads the id first, because the entry is shifted out before the store delete. If
            // deleteRecord then fails, the template is already gone from the list but stays in the
            // store, and the exception is wrapped.
            int id = entries[index].storeId;
            for( int i = index + 1; i < count; ++i )
                entries[i - 1] = entries[i];
            entries[--count] = null;
            store.deleteRecord( id );
        }
        catch( Exception expt )
        {
            throw new UnexpectedFailureException( "dropTemplate", expt );
        }
    }
    
    /**
     * Определение, пусто ли хранилище.
     */
    public final boolean isEmpty()
    {
        return count == 0;
    }
    
    public final int size()
    {
        return count;
    }
    
    public final StoredRecord getTemplate( int index )
    {
        // Returns null for an index at or past count.
        return index < count ? entries[index] : null;
    }
    
    public final ListItem itemAt( int index )
    {
        return getTemplate( index );
    }
    
    public final boolean isReadOnly()
    {
        return false;
    }
    
    public final boolean hasImages()
    {
        return false;
    }
}
