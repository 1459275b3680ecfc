package ch.dunes.io;

/**
 * Interface permettant d'encoder un objet en tableau d'octets
 */
public interface ByteArrayEncoding {
    /**
     * Both methods take the buffer and a start offset and return an int.
     */
    public int writeByte(byte[] buffer, int pos);
    public int readByte(byte[] buffer, int pos);
    
    /**
	 * Retourne la taille encodée de l'objet.
	 * 
	 * @return la taille encodée de l'objet.
	 */
	public int getEncodedByteSize();
}
