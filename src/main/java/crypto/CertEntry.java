package crypto;

public class CertEntry {
   public String name;
   public String comment;
   public String owner;
   public String group;
   public String link;
   public TlvDecoder attributes;
   public boolean directory;

   /**
    * Strings start empty, not null. attributes stays null until assigned.
    */
   public CertEntry() {
      this.name = "";
      this.comment = "";
      this.owner = "";
      this.group = "";
      this.link = "";
      this.attributes = null;
      this.directory = false;
   }  // end constructor
   
}  // end class CertEntry
