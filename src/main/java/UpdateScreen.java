/*
 * Shows a menu made of one fixed leading entry plus link entries, and on the leading entry shows a
 * result kept in a record store, refreshing it from a server on request. loadConfig must run
 * first, because it builds the arrays and texts that showMenu and handleCommand read.
 * handleCommand is a state machine on the inherited state field. Choosing retry from the error
 * message sets state 12, so the next onBeforeShow runs syncWithServer. That method posts
 * savedCode, stores or clears the reply, reloads it through loadSavedRecord and returns to the
 * parent menu.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

class UpdateScreen extends BaseScreen {
   private String[] menuNames;      // 菜单项名称
   private String[] menuUrls;       // 菜单对应的URL地址
   private String[] savedParts;              // 保存的记录按'|'分割后的内容
   private String serverUrl;                           // 请求的地址
   private String title;                     // 标题
   private String errorMessage;              // 错误消息
   private String errorButtonLabel;          // 显示错误画面中的按钮的内容
   private String errorTitle;
   private String helpText;
   private boolean offline;
    
   void loadConfig() throws Exception {
      // obtain other config data from parent class
      try {
         // Parent failures are swallowed so this class's own values still load.
         super.loadConfig();             
      } catch(Exception exp) {}   
   
      // 得到本类的参数
      title = Utils.decode("5uKgwaLJ");
      errorMessage = Utils.decode("5uKx2rPD");
      errorButtonLabel = Utils.decode("5uC1xaHAtNE");

      helpText = Utils.decode("5o7dkMPjk+aU95/+jejIodLynPOHp8aw0bjUtde73v6X+dmgz7rI6Ivkkf+L+YCujtixwqvf/4jpmbffusinxLbXscXriOeKqt6xkfaT58eh1LjU9ILnleaP4I6uwaeH85vygaHGp8qvgQ");
      errorTitle = Utils.decode("5tuS5sav3PyO64jniueC7IjtiandspLnl/OS5oOj06bUt9++zaiI+JnriueC9pPhkrLErczsheuf+ojmg/fZ");
      serverUrl = Utils.decode("5tC4zLjI8t3ykf6Q5IHvm7XduMqlxrTVs8fpiuWIp8Sg0/yP6pjugueTvMyt1Lncssa1mvOd+5Q");
      
      // 分割菜单信息，分别保存名称和地址
      String menuInfoString = Utils.decode("5sqc9Ybvm7vzluSLyLrbvcnnhOuGvNSg1KSesZ7piPjWvtupxqXXttCkiumG6w");
      // Each entry must contain ':'; the split uses the first one, so a URL may itself contain
      // ':'.
      String[] menuEntries = Utils.split(menuInfoString,';');
      // 创建保存数组长度
      menuNames = new String[menuEntries.length+1];
      menuUrls = new String[menuEntries.length];
      menuNames[0] = Utils.decode("5uu+0LzTsNv7meDAk96N");
          
      for(int i = 0; i < menuEntries.length;i++) {   
          String temp = menuEntries[i];
          int index = temp.indexOf(':');
		  menuNames[i+1] = temp.substring(0,index);
          menuUrls[i] = temp.substring(index+1);
      }
   }
   

   void showMenu() {
     // State 10 is what handleCommand checks to route the menu choices below.
     state = 10; 
     Utils.setButtonVisible(-2,true);       // 显示菜单中的返回
     Utils.setButtonVisible(-1,true);       // 显示提交按钮
     Utils.showList(menuNames);             // 显示各个菜单
   }
   
   void handleCommand(int command) {
     switch(state) {
       case 10 : 
        if(command == -2) {
          state = 5;
        } else if(command == 0) {  // 显示菜单中的最上，本游戏内容
            try {  // 取出保存的记录信息
               // When setting 5 equals 1 the reload is skipped, and the parent menu shows whatever
               // saved fields are already held.
               if(Utils.getSetting(5) != 1L) {
                 loadSavedRecord();
               }
               super.showMenu();
            } catch(Exception ex) {  //显示读取失败信息
               state = 11;
               Utils.setButtonVisible(-1,true);
               Utils.setButtonVisible(-2,true);
			   String temp = errorMessage;
               // Without a saved code and id, the message body is the title text instead of
               // errorMessage.
               if(savedCode == null || savedId == null) {temp = title;}
			   Utils.showMessage(errorTitle,temp,errorButtonLabel);
            }
         } else {
            // Command n maps to menuUrls[n-1] because of the leading entry; for example, command 2
            // opens menuUrls[1].
            Utils.openLink(menuUrls[command-1]);
         }
         break;
       case 1 : 
         if(command == -2) { // 返回按钮.
           showMenu();
         } else { 
           super.handleCommand(command);
         }
         break;
       case 3 : 
         state = 1;
         Utils.setButtonVisible(-2,true);
         Utils.setButtonVisible(-1,false);         
         // With no saved result, the text shown depends on the offline flag left by the last sync.
         if(savedCode == null || savedId ==null) {
           state = 1;
           if(offline) {
             Utils.showMessage(offlineText,title,null);
           } else {
             Utils.showMessage(helpText,title,null);
           }
           return;
         }
         // Only the detailed view gets the submit button, labelled with detailButtonLabel.
         if(hasDetailView()) {
           Utils.setButtonVisible(-1,true);
           Utils.showMessage(detailText,title,detailButtonLabel);
         } else {
          Utils.showMessage(summaryText,title,null);
         }
         break;
       case 4 : 
         state = 6;
         Utils.setButtonVisible(-1,true);
         Utils.setButtonVisible(-2,true);
         Utils.showMessage(descriptionText,title,null);
         break;
       case 6 : 
         if(command == -2) {
           showMenu();
         } else {
           super.handleCommand(command);
         }
         break;
       case 11 : 
         if(command == -1) {
           // Retry hides both buttons and shows the waiting text; state 12 makes the next
           // onBeforeShow run the sync.
           Utils.setButtonVisible(-1,false); 
           Utils.setButtonVisible(-2,false);
           Utils.showWaiting(waitMessage);
           state = 12;
         }
         // This is a separate check rather than an else, so -1 and -2 are each handled on their
         // own.
         if(command == -2) {
           if(savedCode == null || savedId ==null) {
             showMenu();
           } else {
            super.showMenu();
           }
         }
         break;
       default: 
         super.handleCommand(command);
     }     
   }



////////////////////////////////////Class Method///////////////////////////
   boolean onBeforeShow() {  //重写正在显示方法
      // The sync runs only in state 12, which is reached only through retry in state 11.
      if(state == 12) {
        syncWithServer();   //与服务器同步资料
      }
      return super.onBeforeShow();
   }

   private void syncWithServer() {
     // If no device code is available, no request is sent, serverResponse stays null and the
     // result is treated as offline.
     String tempResult = Utils.getDeviceCode();
     String serverResponse = null;
	 String postContent;
     if(tempResult != null) {
       String url = serverUrl + "?" + "c=" + tempResult + "&game=" + "163";
       postContent = savedCode + "";     // 提交的内容
       serverResponse = postRequest(url, postContent);        // 提交后的返回内容
    }
     // get response and save
     byte[] recordBytes;
     RecordStore records = null;
     // Any answer ends an earlier offline state.
     offline = false;
     // Null means the request failed or was never sent; an empty string means the reply held an
     // empty string or could not be read.
     if(serverResponse == null) { // 不能连接网络，处理方式
       offline = true;            
     } else if(serverResponse.length() == 0) {
       savedParts = new String[0];
       savedCode = null;
       savedId =null;
       // The saved record goes too, or the reload below would bring the cleared fields back.
       try {
         RecordStore.deleteRecordStore("_N6xxb");
       } catch (Exception ex) {}
     } else {
       try {
         // save the response into the record store
         recordBytes = serverResponse.getBytes("UTF-8");   // 把返回的信息转换成UTF-8
         records = RecordStore.openRecordStore("_N6xxb", true);
         // Only record 1 is used: it is overwritten, or added when the store is empty.
         if ( records.getNumRecords() != 0) {
           records.setRecord(1, recordBytes, 0, recordBytes.length);
         } else {
           records.addRecord(recordBytes, 0, recordBytes.length);
         }
         records.closeRecordStore();
       } catch( Exception e ) {
         // A failed setRecord or addRecord leaves the store open: close it here.
         try {
           records.closeRecordStore();
         } catch (Exception ex) {}
       }
     }
     // The reload runs after every outcome so the fields match the store; once the store is
     // deleted, opening it throws and the cleared fields stay.
     try {
       // reload the saved record
       loadSavedRecord();
     } catch(Exception ex) {
     }
       super.showMenu();
   }

  // 读取保存的数据，来显示结果
  private void loadSavedRecord() throws Exception{
    String ts = null;
    // Passing false means the store is not created, so a missing store throws to the caller, which
    // handleCommand turns into the error message.
    RecordStore records = RecordStore.openRecordStore("_N6xxb", false);    // 从record里面回取数据
    if ( records.getNumRecords() != 0) {
      byte[] recordBytes = records.getRecord(1);
      ts = new String(recordBytes, "UTF-8");
    }
    records.closeRecordStore();
    // The record is expected as three '|' parts; for example "A|B|C" gives savedId A, savedCode B
    // and third part C, and any other count leaves the texts unchanged.
    savedParts = Utils.split(ts,'|');
    if(savedParts.length == 3) {
      savedCode = savedParts[1];
      savedId = savedParts[0];
      if(hasDetailView()) {
        detailText = Utils.getTemplate(false);
        // Three decoded placeholders in the template receive parts 1, 0 and 2 in turn.
        detailText = Utils.replace(detailText,Utils.decode("5uzJndiA1IvYlcbj"),savedParts[1]);
        detailText = Utils.replace(detailText,Utils.decode("5ujNndWa1JHOgNWY2p/N6A"),savedParts[0]);
        detailText = Utils.replace(detailText,Utils.decode("5u3ImMqDwIXaicSXsg"),savedParts[2]);
      } else {
      // The summary is built from a fixed encoded template and then filled with the same three
      // parts.
      summaryText = Utils.buildText(null,"5o/btJTzluLCtt67m/2I5Iio3rvJutO80vKd+9uvx67d/Zr7lvPTucy/y+uY/ZP317bY+KvmtZWw5KH5rfKh7L+aus6hgaT0vPO9+KfpvPGz9qSBoc6gzLWV9pnqnu3N6Ljqo+Cl+qnkt5I",true,false);
      summaryText = Utils.replace(summaryText,Utils.decode("5uzJndiA1IvYlcbj"),savedParts[1]);
      summaryText = Utils.replace(summaryText,Utils.decode("5ujNndWa1JHOgNWY2p/N6A"),savedParts[0]);
      summaryText = Utils.replace(summaryText,Utils.decode("5u3ImMqDwIXaicSXsg"),savedParts[2]);
      }
    }
  }


 // 发送向服务器传输内容
 private String postRequest(String url, String content ) {
    InputStream is = null;
    HttpConnection c = null;
    DataInputStream dis = null;
    try {
      // prepare connection
      c = (HttpConnection)Connector.open(url);
      c.setRequestMethod(HttpConnection.POST);
      c.setRequestProperty("Content-Type","application/octet-stream");

      // send content
      DataOutputStream os = new DataOutputStream(c.openOutputStream());
      // writeUTF sends a two-byte length and then modified UTF-8, and the reply is read with
      // readUTF, so the server must answer in that same format.
      os.writeUTF(content);
      os.close();
      is = c.openInputStream();   // get response
      c.close();
      // extract content
      dis = new DataInputStream(is);
      String response = "";
      try {
         response = dis.readUTF();
      } catch (Exception e)  {}
      try {
         is.close();
      } catch (Exception e)  {}
      // An unreadable reply yields "", while a failure to connect or send yields null;
      // syncWithServer treats these two cases differently.
      return response;
    } catch(Exception e) {
      return null;
    }
 }
}
