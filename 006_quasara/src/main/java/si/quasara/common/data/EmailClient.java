/*
 * Lists supported desktop mail programs, pairing each with a lowercase key and two
 * command-argument templates whose brace placeholders, such as {to}, {subject} and {attachment},
 * mark where message values go.
 */
package si.quasara.common.data;

public enum EmailClient {

  THUNDERBIRD_WIN         ("thunderbird_win", "-compose \"to='{to}',cc='{cc}',bcc='{bcc}',subject='{subject}',attachment='file://{attachment}',body='{body}'\"", "-compose \"from='{from}',to='{to}',cc='{cc}',bcc='{bcc}',subject='{subject}',attachment='{attachment}',body='{body}'\""),
  THUNDERBIRD_LINUX       ("thunderbird_linux", "--compose to='{to}',cc='{cc}',bcc='{bcc}',subject='{subject}',attachment='file://{attachment}',body='{body}'", "--compose from='{from}',to='{to}',cc='{cc}',bcc='{bcc}',subject='{subject}',attachment='{attachment}',body='{body}'"),

  OUTLOOK                 ("outlook", " /c ipm.note /m {to} /a \"{attachment}\"", ""),
  /**
   * These mailto-style templates have no attachment placeholder, so only recipients, subject and
   * body can be filled.
   */
  OUTLOOK_EXPRESS         ("outlook_express", "/mailurl:mailto:{to}?cc={cc}&bcc={bcc}&subject={subject}&body={body}", ""),
  WINDOWS_LIVE_MAIL       ("windows_live_mail", "/mailurl:mailto:{to}?cc={cc}&bcc={bcc}&subject={subject}&body={body}", ""),

  IBM_LOTUS               ("ibm_lotus", "mailto:{to}?subject={subject}&body={body}&attach={attachment}", "");
  
  private final String name;
  private final String composeMailCommand;
  private final String composeMailCommandMultipleAttachments;

  private EmailClient(String name, String composeMailCommand, String composeMailCommandMultipleAttachments) {
    this.name = name;
    this.composeMailCommand = composeMailCommand;
    this.composeMailCommandMultipleAttachments = composeMailCommandMultipleAttachments;
  }

  public String getName() {
    return name;
  }
  
  public String getComposeMailCommand() {
    return composeMailCommand;
  }
  
  /**
   * Non-empty only for the two Thunderbird constants; every other constant stores an empty string
   * here.
   */
  public String getComposeMailCommandMultipleAttachments() {
    return composeMailCommandMultipleAttachments;
  }

}
