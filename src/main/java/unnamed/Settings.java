package unnamed;

final public class Settings {
  public String name="";
  public int value=0;

  public Settings(GaduConnection object){
  }
}
