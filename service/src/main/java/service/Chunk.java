/*
 * Holds one piece of a file: its number, its file's id, its bytes, and both the desired and the
 * counted replication degree. It is Serializable, so Java serialization can write it, and two
 * chunks count as the same when file id and number match.
 */
package service;

import java.io.Serializable;

public class Chunk implements Serializable{
	
	private int chunkNr;
	private String fileID ;
  private String filePathName = null;
	private int size;
	private int actual_replication_degree = 0;
	private int desired_replication_degree;
	private byte [] chunkContent;

	public Chunk(int chunkNumber, byte [] content, String fileId, int desiredRepDegree) throws Exception{
		chunkNr = chunkNumber;
		
		//copy the data received
		chunkContent = copyData(content);

		// The check runs on the copy, so content longer than 64000 bytes is rejected with an
		// exception and no Chunk is built.
		if (chunkContent.length > Constants.MAX_CHUNK_SIZE)
      throw new Exception("Invalid chunk size -> " + chunkContent.length);


		size = chunkContent.length;
		desired_replication_degree = desiredRepDegree;
		fileID = fileId;
	}



	//copies the received data as it is, zero bytes included (callers hand on only the received length)
	private byte[] copyData(byte [] c) {
		return c.clone();
	}

	public int getReplicationDegree(){
		return desired_replication_degree;
	}

	
	/**
	 * The counted degree starts at 0 and changes only through this setter.
	 */
	public void setActualReplicationDegree(int rd){
		actual_replication_degree = rd;
	}
	

	/**
	 * Returns the number as a decimal string, the form placed in message headers.
	 */
	public String getChunkNumber(){
		return Integer.toString(chunkNr);
	}
	

	public String getFileId(){
		return fileID;
	}


	public int getChunkSize(){
		return size;
	}


	public int getActualReplicationDegree(){
		return actual_replication_degree;
	}


	public byte [] getChunkContent(){
		return chunkContent;
	}
	

	/**
	 * Orders chunks by number alone, giving a negative, zero or positive result; Chunk does not
	 * declare Comparable, so callers call this method directly.
	 */
	public int compareTo(Chunk c){

		return chunkNr - c.chunkNr;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Chunk))
			return false;
		Chunk other = (Chunk) obj;
		// Content and replication degrees are ignored; a null file id matches only another null.
		if (chunkNr != other.chunkNr)
			return false;
		if (fileID == null) {
			if (other.fileID != null)
				return false;
		} else if (!fileID.equals(other.fileID))
			return false;
		return true;
	}

  public String getFilePathName() {
    return filePathName;
  }

  public void setFilePathName(String filePathName) {
    this.filePathName = filePathName;
  }
}
