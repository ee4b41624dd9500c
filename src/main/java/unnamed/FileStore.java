/*
 * Wraps one file connection opened either for reading lines or for writing bytes. open must come
 * first, then readLine or write for that mode, then close. eof tells readers whether more lines
 * may follow.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileStore {
  private String path;  //nazwa pliku

  private FileConnection connection;
  private DataOutputStream output;
  private DataInputStream input;
  public boolean eof=true;

  public FileStore(String path){
    this.path=path;
    output=null;
    input=null;
  }

  /**
   * type 4 - odczyt, inaczej zapis od nowa
   * @return int 0 - ok, 1 - blad
   */
  public final int open( int type,boolean overwrite){
    try{
      connection=(FileConnection)Connector.open(path    );
      // Type 4 reads, returning 1 if the file is absent, and eof turns false only for a non-empty
      // file. Any other type creates the file if needed and empties it.
      if (type==4){
        if(!connection.exists())
         return 1;
        input= new DataInputStream(connection.openInputStream());
        if (connection.fileSize()>0)
          eof=false;
      }
      else{
        if(!connection.exists())
         connection.create();
        connection.truncate(0);                             //czyszcze przed zapisem
        output= new DataOutputStream(connection.openOutputStream());
        eof=true;
      }
    }
    catch(IOException ex){
      return 1;
    }
    return 0;
  }
  /**
   * Returns 1 on success and 0 on failure, the reverse of open's codes.
   */
  public final int write(byte[] data){
    try{
      output.write(data);
    }
    catch(IOException ex){
      return 0;
    }
    return 1;    // kontynuowanie
  }
  public final String readLine(){
    ByteArrayOutputStream stream=new ByteArrayOutputStream(10);
    byte b;
    String result="";
    try{
      // A line ends only at '\r', and any '\n' is dropped. At end of file the partial line is
      // still returned with eof set, and other errors return an empty string.
      while ((b=input.readByte())!='\r')
       if (b!='\n')
        stream.write(b);
      result=new String(TextUtil.bytesToChars(stream.toByteArray()));
      stream.close();
    }
    catch(EOFException ex1){
        eof=true;
        // the last line needs no carriage return
        result=new String(TextUtil.bytesToChars(stream.toByteArray()));
    }
    catch(IOException ex){
      eof=true;
      result="";
    }
    return result;
  }
  /**
   * eof becomes true even when closing throws.
   */
  public final void close(){
    try{
      if (input!=null)
       input.close();
      if (output!=null)
       output.close();
      if (connection!=null)
       connection.close();
      eof=true;
    }
    catch(IOException ex){
      eof=true;
    }
  }
}
