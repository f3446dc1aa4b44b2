package unnamed;

import java.io.InputStream;

/**
 * A byte stream in one of two forms. The record form (version 0) holds one record of the
 * record store in memory: Node.loadRecord fills it (type 0, read, checksum checked) or prepares
 * it for writing (types 1 and 2), GameScreen.writeBytes appends to it and Node.finishStream
 * stores it with its checksum. The chunked form (version 1) reads a resource archive that the
 * jar holds as numbered chunk files of CHUNK_SIZE bytes, one chunk open at a time.
 */
public class BitStream {
	/** Bytes per chunk file of an archive; only the last chunk may be shorter. */
	public static final int CHUNK_SIZE = 32768;

	/** Record form: the record with its 4-byte checksum header. Chunked form: a 4-byte scratch. */
	public byte[] data;
	/** Record form: the index of the next byte read or written. */
	public int position;
	/** Record form: whether the record was read and its checksum matched. */
	public boolean valid;
	/** Record form: 0 to read a record, 1 or 2 to write one. */
	public byte type;
	/** The record store's name (record form) or the archive's name (chunked form). */
	public Bytes name;
	/** Record form: the number of bytes in use, header included. */
	public int size;
	/** Record form: the length of data. */
	public int capacity;
	/** Record form: the length of the record as read. */
	public int length;
	/** Record form: a 4-byte array that loadRecord allocates. */
	public byte[] header;
	/** 1 for the chunked form; any other value reads data in memory. */
	public int version;
	/** Chunked form: the bytes consumed from the open chunk. */
	public int filled;
	/** Chunked form: the size of the open chunk. */
	public int limit;
	/** Chunked form: the number of the open chunk. */
	public int chunk;
	/** Chunked form: the open chunk's resource stream. */
	public InputStream input;

	/**
	 * Creates a record stream: type 0 reads the record named name, types 1 and 2 start an empty
	 * one with room for capacity bytes after the header. The flag is passed on to loadRecord.
	 */
	public BitStream(Bytes name, byte type, int capacity, int flag) {
		Node.loadRecord(name, type, capacity, flag != 0, this);
	}

	/** Creates a record stream as above, with the flag off. */
	public BitStream(Bytes name, byte type, int capacity) {
		this(name, type, capacity, 0);
	}

	/** Creates an archive stream of the given version and opens its first chunk. */
	public BitStream(Bytes name, int version) {
		this.name = name;
		this.version = version;
		data = new byte[4];
		chunk = 0;
		GameScreen.openStream(chunk, this);
	}
}
