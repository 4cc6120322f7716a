/**
 * Receives a status title and the form page to display.
 */
public interface PageListener {

  void setStatus(String title);

  void showPage(FormPage page);

}
