/*
 * Encrypts or decrypts a list of files in place with AES, using a key derived from a typed
 * password, through a small Swing form. $$$setupUI$$$ builds the form and fills the component
 * fields. 选择Button appends chosen file paths to textArea1, one per line, and 清空 empties that list.
 * 操作Button reads each listed file whole, runs encrypt or decrypt with the key from getKey, writes
 * the result next to the file and deletes the source. Encrypting adds ".encrypted" to the name,
 * and decrypting strips the last extension through getFileNameNoEx.
 */
package fet;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.StyleContext;

public class FET {
    private JPanel panel1;
    private JButton 操作Button;
    private JComboBox comboBox1;
    private JTextField PASSWORDTextField;
    private JTextArea textArea1;
    private JButton 选择Button;
    private JButton 清空;
    private JButton 清空Button;
    public FET(){
        // Must run first: it creates every component, so registering the listeners below before it
        // would hit null fields.
        $$$setupUI$$$();
        选择Button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc=new JFileChooser();
                jfc.setMultiSelectionEnabled(true);
                jfc.showOpenDialog(null);
                // A cancelled dialog gives an empty array, so nothing is appended; each path ends
                // with "\n" because the 操作 handler splits the list on that character.
                File[] files = jfc.getSelectedFiles();
                for(int i=0;i<files.length;i++){
                    if(files[i].exists()){
                        textArea1.append(files[i].getAbsolutePath()+"\n");
                        System.gc();
                    }
                }
            }
        });
        清空.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                textArea1.setText("");
            }
        });
        操作Button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The password, the list and the mode are checked in that order, and each failed
                // check shows a prompt and returns before any file is touched.
                if("".equals(PASSWORDTextField.getText())){
                    JOptionPane.showMessageDialog(null,"请输入密码");
                    return;
                }
                if("".equals(textArea1.getText())){
                    JOptionPane.showMessageDialog(null,"请选择文件");
                    return;
                }
                // These are identity comparisons, which match because the model holds the same
                // literal constants; any selection other than "Encrypt" goes to the decrypt
                // branch.
                if(comboBox1.getSelectedItem()==""){
                    JOptionPane.showMessageDialog(null,"请选择操作");
                    return;
                }
                if(comboBox1.getSelectedItem()=="Encrypt"){
                    // split drops trailing empty strings, so the newline after the last path does
                    // not produce an empty entry.
                    String[] paths = textArea1.getText().split("\n");
                    for(int i=0;i<paths.length;i++){
                        try{
                            File f=new File(paths[i]);
                            // Math.toIntExact throws ArithmeticException for files over
                            // Integer.MAX_VALUE bytes; the catch below then stops the batch.
                            byte[] old=new byte[Math.toIntExact(f.length())];
                            try(FileInputStream fi=new FileInputStream(f)){
                                fi.read(old);
                            }
                            // The key is rebuilt from the password for every file, and decryption
                            // works only because the same password yields the same key again.
                            byte[] news=encrypt(old,FET.getKey(PASSWORDTextField.getText()));
                            File newf=new File(f.getAbsolutePath()+".encrypted");
                            // createNewFile returns false when the target already exists, but
                            // exists() still passes, so an existing file of that name is
                            // overwritten.
                            newf.createNewFile();
                            if(newf.exists()){
                                try(OutputStream os=new FileOutputStream(newf)){
                                    os.write(news);
                                }
                                // The source is deleted only after the write finished without an
                                // exception.
                                f.delete();
                                System.gc();
                            }
                            System.gc();
                        }catch (Exception ex){
                            JOptionPane.showMessageDialog(null,ex);
                            System.gc();
                            return;
                        }
                    }
                    JOptionPane.showMessageDialog(null,"操作完毕");
                }
                else{
                    String[] paths = textArea1.getText().split("\n");
                    for(int i=0;i<paths.length;i++){
                        try{
                            File f=new File(paths[i]);
                            byte[] old=new byte[Math.toIntExact(f.length())];
                            try(FileInputStream fi=new FileInputStream(f)){
                                fi.read(old);
                            }
                            String en=getFileExtension(f);
                            en=en.trim();
                            String fi_e=".encrypted";
                            en=new String (en.getBytes("ISO-8859-1"),"UTF-8");
                            fi_e=new String (fi_e.getBytes("ISO-8859-1"),"UTF-8");
                            // A wrong password or a file that is not a multiple of 16 bytes makes
                            // decrypt throw here, before any output file is created.
                            byte[] news=decrypt(old,FET.getKey(PASSWORDTextField.getText()));
                            // For example, /tmp/a.txt.encrypted becomes /tmp/a.txt; the suffix
                            // itself is not checked.
                            File newf=new File(getFileNameNoEx(f.getAbsolutePath()));
                            newf.createNewFile();
                            if(newf.exists()){
                                try(OutputStream os=new FileOutputStream(newf)){
                                    os.write(news);
                                }
                                f.delete();
                                System.gc();
                            }
                            System.gc();
                        }catch (Exception ex){
                            JOptionPane.showMessageDialog(null,ex);
                            System.gc();
                            return;
                        }
                    }
                    JOptionPane.showMessageDialog(null,"操作完毕");
                }
            }
        });
    }
    /**
     * Cuts the whole path at its last '.', so "dir/x.tar.gz" gives "dir/x.tar"; a path with no
     * dot, or a null or empty value, is returned unchanged.
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }
    //获取文件扩展名
    public String getFileExtension(File file) {
        // The result includes the dot, as in ".txt"; a missing file gives "", and a name without a
        // dot makes substring(-1) throw, which the catch also turns into "".
        String extension = "";
        try {
            if (file != null && file.exists()) {
                String name = file.getName();
                extension = name.substring(name.lastIndexOf("."));
            }
        } catch (Exception e) {
            extension = "";
        }

        return extension;
    }
    public static void main(String[] args) {
        JFrame frame = new JFrame("FET -by example_user");
        // The window shows panel1 of a new instance, and closing it exits the JVM.
        frame.setContentPane(new FET().panel1);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }


    /**
     * "AES" alone uses the provider's default mode and padding, so output is rounded up to whole
     * 16-byte blocks: 10 bytes give 16, and 16 give 32. Checked exceptions are wrapped so callers
     * catch a plain RuntimeException.
     */
    public static final byte[] encrypt(byte[] old,SecretKey key){
        try{
            Cipher ch=Cipher.getInstance("AES");
            ch.init(Cipher.ENCRYPT_MODE,key);
            byte[] news=ch.doFinal(old);
            return news;
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }
    /**
     * Mirrors encrypt; doFinal throws when the key differs or the input length is not a multiple
     * of the block size.
     */
    public static final byte[] decrypt(byte[] old,SecretKey key){
        try{
            Cipher ch=Cipher.getInstance("AES");
            ch.init(Cipher.DECRYPT_MODE,key);
            byte[] news=ch.doFinal(old);
            return news;
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }


    /**
     * The generator takes all its randomness from a SHA1PRNG instance seeded only with the
     * password, so the key depends on nothing but the password bytes and the provider's default
     * AES key size.
     */
    public static SecretKey getKey(String keySeed){
        try{
            SecureRandom sr=SecureRandom.getInstance("SHA1PRNG");
            // getBytes() uses the platform default charset, so a non-ASCII password can give
            // different seed bytes on machines with different defaults.
            sr.setSeed(keySeed.getBytes());
            KeyGenerator generator=KeyGenerator.getInstance("AES");
            generator.init(sr);
            return generator.generateKey();
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    // builds the form layout and binds the components to the fields
    private void $$$setupUI$$$(){
        // panel1 has a top strip (mode combo West, password Center, 操作 East, and a row with the
        // hint, 清空 and 选择 below), and the path list fills the centre inside a scroll pane.
        panel1=new JPanel();
        panel1.setLayout(new BorderLayout(0,0));
        Container topPanel=new JPanel();
        topPanel.setLayout(new BorderLayout(0,0));
        panel1.add(topPanel,"North");
        操作Button=new JButton();
        操作Button.setText("操作");
        topPanel.add(操作Button,"East");
        comboBox1=new JComboBox<>();
        DefaultComboBoxModel modeModel=new DefaultComboBoxModel<>();
        modeModel.addElement("Encrypt");
        modeModel.addElement("Decrypt");
        comboBox1.setModel(modeModel);
        topPanel.add(comboBox1,"West");
        PASSWORDTextField=new JTextField();
        // Starts as "PASSWORD", so the empty-password check passes unless the user clears the
        // field.
        PASSWORDTextField.setText("PASSWORD");
        topPanel.add(PASSWORDTextField,"Center");
        Container choosePanel=new JPanel();
        choosePanel.setLayout(new BorderLayout(0,0));
        topPanel.add(choosePanel,"South");
        选择Button=new JButton();
        选择Button.setText("选择");
        choosePanel.add(选择Button,"East");
        JLabel hintLabel=new JLabel();
        hintLabel.setText(" 点击按钮选择文件");
        choosePanel.add(hintLabel,"West");
        Container clearPanel=new JPanel();
        clearPanel.setLayout(new BorderLayout(0,0));
        choosePanel.add(clearPanel,"Center");
        清空=new JButton();
        清空.setText("清空");
        clearPanel.add(清空,"East");
        JScrollPane scrollPane=new JScrollPane();
        panel1.add(scrollPane,"Center");
        textArea1=new JTextArea();
        textArea1.setDragEnabled(true);
        // A style of -1 keeps the text area's current style, and only the size is forced to 16.
        Font areaFont=$$$getFont$$$("Comic Sans MS",-1,16,textArea1.getFont());
        if(areaFont!=null){
            textArea1.setFont(areaFont);
        }
        scrollPane.setViewportView(textArea1);
    }

    /**
     * Returns the same root panel that main installs as the frame's content.
     */
    public JComponent $$$getRootComponent$$$(){
        return panel1;
    }

    /**
     * Negative style or size keeps the current value, and a font that cannot draw 'a' and '1'
     * falls back to the current font's name. On macOS the font is built directly, elsewhere
     * through StyleContext, and the result is always wrapped as a FontUIResource.
     */
    private Font $$$getFont$$$(String fontName,int style,int size,Font currentFont){
        if(currentFont==null){
            return null;
        }
        String resultName;
        if(fontName==null){
            resultName=currentFont.getName();
        }else{
            Font testFont=new Font(fontName,Font.PLAIN,10);
            if(testFont.canDisplay('a')&&testFont.canDisplay('1')){
                resultName=fontName;
            }else{
                resultName=currentFont.getName();
            }
        }
        Font baseFont=new Font(resultName,style>=0?style:currentFont.getStyle(),size>=0?size:currentFont.getSize());
        Font resultFont=System.getProperty("os.name","").toLowerCase(Locale.ENGLISH).startsWith("mac")
                ?new Font(baseFont.getFamily(),baseFont.getStyle(),baseFont.getSize())
                :new StyleContext().getFont(baseFont.getFamily(),baseFont.getStyle(),baseFont.getSize());
        return resultFont instanceof FontUIResource?resultFont:new FontUIResource(resultFont);
    }
}
