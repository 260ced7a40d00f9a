package jdbm;

import java.io.IOException;

import jdbm.hash.HTree;
import jdbm.helper.ObjectCache;
import jdbm.recman.RecordManager;

/*
 * Helper class to simply administration of records. This will keep track of
 * managing the record manager, hashtable instances (given logic record ID) and
 * providing a transaction wrapper for all the functions of the hash table.
 * 
 * The idea to use this helper class is that when a client inserts/deletes items
 * from the hash, calls are made to the record manager's commit() method via
 * this helper class.
 */
class HTreeWrapper implements JDBMHashtable {

	private RecordManager _recman;

	private HTree _tree;

	/**
	 * Loads an existing tree from root_recid rather than creating one, so the record must already
	 * hold an HTree root.
	 */
	HTreeWrapper(final RecordManager recman, final ObjectCache cache, final long root_recid) throws IOException {
		_recman = recman;
		_tree = HTree.load(recman, cache, root_recid);
	}

	/*
	 * Associates the specified value with the specified key. If the key already
	 * exists, the value is replaced.
	 * 
	 * @param key key with which the specified value is to be associated.
	 * 
	 * @param value value to be associated with the specified key.
	 * 
	 * @exception IOException when one of the underlying IO operations fails.
	 */
	@Override
	public void put(final Object key, final Object value) throws IOException {
		// Each change is committed on its own, so a put is durable once this method returns and
		// there is no batching across calls.
		_tree.put(key, value);
		_recman.commit();
	}

	/*
	 * Returns the value which is associated with the given key. Returns null if
	 * there is not association for this key.
	 * 
	 * @param key key whose associated value is to be returned
	 * 
	 * @exception IOException when one of the underlying IO operations fails.
	 */
	@Override
	public Object get(final Object key) throws IOException {
		final Object obj = _tree.get(key);
		// Even a read commits, so every call on this wrapper ends with a commit.
		_recman.commit();
		return obj;
	}

	/*
	 * Remove the value which is associated with the given key. If the key does
	 * not exist, this method simply ignores the operation.
	 * 
	 * @param key key whose associated value is to be removed
	 * 
	 * @exception IOException when one of the underlying IO operations fails.
	 */
	@Override
	public void remove(final Object key) throws IOException {
		_tree.remove(key);
		_recman.commit();
	}

	/*
	 * Returns an enumeration of the keys contained in this hashtable.
	 * 
	 * @exception IOException when one of the underlying IO operations fails.
	 */
	@Override
	public JDBMEnumeration keys() throws IOException {
		// Unlike put, get and remove, enumerating keys or values does not commit.
		return _tree.keys();
	}

	/*
	 * Returns an enumeration of the values contained in this hashtable.
	 * 
	 * @exception IOException when one of the underlying IO operations fails.
	 */
	@Override
	public JDBMEnumeration values() throws IOException {
		return _tree.values();
	}

	/*
	 * Closes the hashtable's internals and frees all underlying resources.
	 */
	@Override
	public void dispose() throws IOException {
		// After dispose both fields are null, so any later call, including getRecid, throws
		// NullPointerException.
		_tree.dispose();
		_tree = null;
		_recman = null;
	}

	@Override
	public long getRecid() {
		return _tree.getRecid();
	}

}
