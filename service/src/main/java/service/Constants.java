/*
 * Shared limits, directories, message type names and header field counts used by the chunking,
 * messaging and retry code.
 */
package service;

public class Constants {

	/**
	 * A chunk holds at most 64000 bytes; Chunk rejects larger content and FileChunker cuts files
	 * at this size.
	 */
	static public final int MAX_CHUNK_SIZE = 64000;
	static public final int MAX_MESSAGE_SIZE = 65024;
	static public final String CHUNKS_DIR = "../Project 1 -- Distributed Backup Service/peers/peer";
	static public final String DATABASE_DIR = "../Project 1 -- Distributed Backup Service/database/";
	static public final int MAX_NUMBER_OF_THREADS = 8;
    static public final String NORMAL_VERSION = "1.0";

    static public final String PUTCHUNK = "PUTCHUNK";
	static public final String STORED = "STORED";
	static public final String GETCHUNK = "GETCHUNK";
	static public final String CHUNK = "CHUNK";
	static public final String DELETE = "DELETE";
	static public final String REMOVED = "REMOVED";
	
	/**
	 * Number of header fields for each message type; SendChunkMessageProtocol sizes its CHUNK
	 * header array from CHUNK_N_ARGS.
	 */
	static public final int PUTCHUNK_N_ARGS = 6;
	static public final int STORED_N_ARGS = 5;
	static public final int GETCHUNK_N_ARGS = 5;
	static public final int CHUNK_N_ARGS = 5;
	static public final int DELETE_N_ARGS = 4;
	static public final int REMOVED_N_ARGS = 5;
	
	/**
	 * Carriage return and line feed byte values.
	 */
	static public final byte CR = (byte) 13;
    	static public final byte LF = (byte) 10;
	/**
	 * Number of send attempts in each retry loop, with delays doubling from one second.
	 */
	static public final int MAX_PUTCHUNK_MESSAGES = 5;

}
