/**
 * Callbacks receiving a title string and a FormPage.
 */
public interface PageListener {

  void onTitle(String title);

  void onPage(FormPage page);

}
