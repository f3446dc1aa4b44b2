package unnamed;

/**
 * A resource-package reader. The archive reader (Config.nodes) names the archive, owns its
 * chunked stream and the table of entry offsets; every package reader points at the archive,
 * has a package id and moves through the load states of Node.resolveTask (0 idle, 1 queued,
 * 2 waiting for its dependencies, 3 and 4 reading, 6 loaded), ending with its values.
 */
public class Reader {
	/** The stream being read: the archive's own stream, lent to a package reader while it loads. */
	public BitStream stream;
	/** The archive's name: its chunk files are "/name.0", "/name.1" ... in the jar. */
	public Bytes name;
	/** Byte offset of each package in the archive, indexed by package id (Node.ensureOffsets). */
	public int[] offsets;
	/** The archive this package is read from. */
	public Reader archive;
	/** The package id: the index of the package's offset in the archive. */
	public short id;
	/** The readers of the packages this one refers back into, in order. */
	public Reader[] deps;
	/** The length of deps. */
	public int depCount;
	/** The load state. */
	public byte state;
	/** The package's top-level values, once loaded. */
	public Object[] values;
	/** The number of top-level values. */
	public int valueCount;
	/** Every object read inline while loading, by order of first appearance. */
	public Object[] refs;
	/** The number of objects read inline. */
	public int refCount;
	/** The refs slot that the next inline object takes. */
	public int nextRef;
	/** The number of top-level values read so far. */
	public int loaded;
	/** Cleared by loadReader and resolveTask each time the reader is asked for or finished. */
	public int mark;

	/** Creates an idle reader with no stream. */
	public Reader() {
	}
}
