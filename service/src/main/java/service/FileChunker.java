/*
 * Reads a file, derives its id as a SHA-256 hex digest of its name plus its last-modified date,
 * and cuts its bytes into Chunk objects of at most MAX_CHUNK_SIZE. The path-only constructor
 * computes just the name and id without reading the contents. The chunk list and replication
 * degree are kept for use by a later backup.
 */
package service;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class FileChunker implements Serializable{
    private String name;
    private String id;
    private ArrayList<Chunk> fileChunks = new ArrayList<Chunk>();
    private String fileDate;
    private Path fileLocation;
    private int replication_degree;


    public FileChunker(String path, int replication_degree) throws IOException{
        fileLocation = Paths.get(path);
        this.replication_degree = replication_degree;

        // The whole file is read into memory at once.
        byte[] fileData = Files.readAllBytes(fileLocation);
        int fileDataLength = fileData.length;
        int to = 0;
        Chunk auxChunk = null;

        name = fileLocation.getFileName().toString();

        //generates id from the file name and modification date
        fileDate = new SimpleDateFormat("yyyy/MM/dd").format(new File(fileLocation.toString()).lastModified());
        // The date has only day precision, so two files with the same name modified on the same
        // day get the same id.
        id= SHA256(name+fileDate);

        System.out.println(name + " has " + fileDataLength + " bytes.");

        //creates all the chunks by the MAX_CHUNK_SIZE
        int chunkID = 0;
        // The step to - from moves from to the end of the last chunk. For 150000 bytes the ranges
        // are 0-64000, 64000-128000 and 128000-150000. For exactly 128000 bytes there are two full
        // chunks and no empty one, and an empty file yields no chunks.
        for (int from = 0; from < fileDataLength; from += (to - from)) {

            to = (fileDataLength - from)  > Constants.MAX_CHUNK_SIZE ? from + Constants.MAX_CHUNK_SIZE : fileData.length;

            try {
                byte[] aux = Arrays.copyOfRange(fileData, from, to);

                auxChunk = new Chunk(chunkID,aux,id,replication_degree);
                auxChunk.setFilePathName(name);

                fileChunks.add(auxChunk);
            }
            catch(Exception e){
                // A chunk that fails is skipped, but chunkID still advances, so chunk numbers stay
                // aligned with offsets.
                System.out.println("Invalid chunk size, might be corrupted");
            }
            chunkID++;
        }
    }

    public FileChunker(String path) throws IOException{
        fileLocation = Paths.get(path);

        name = fileLocation.getFileName().toString();

        //generates id from the file name and modification date
        fileDate = new SimpleDateFormat("yyyy/MM/dd").format(new File(fileLocation.toString()).lastModified());
        id= SHA256(name+fileDate);
    }

    public ArrayList<Chunk> getChunks(){
        return fileChunks;
    }
    
    public String getFileID(){
        return id;
    }
    
    public String getFileName(){
        return name;
    }

	/**
	 * Sums the chunk sizes, which gives 0 for an object made by the path-only constructor.
	 */
	public int getFileSize(){
		int size = 0;

		for(Chunk c: fileChunks){
			size += c.getChunkSize();
		}

		return size;
	}
	public Path getPath(){
	    return  fileLocation;
    }
    public int getReplicationDegree(){
	    return replication_degree;
    }


    //method to generate the file ID
    private static String SHA256 (String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (byte aHash : hash) {
                // Masking gives 0 to 255 and a single digit is padded, so byte 10 becomes 0a and
                // the id is always 64 hex characters.
                String hex = Integer.toHexString(0xff & aHash);
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }

}
