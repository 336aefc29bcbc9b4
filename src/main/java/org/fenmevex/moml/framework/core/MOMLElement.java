/*
 * Holds one node of a parsed UI document: its tag name, a map of string attributes, an ordered
 * child list with a link back to the parent, and the UI file and position it came from. addElement
 * builds trees and links each child to its parent. getItem, getItemSize and the attribute getters
 * read them back. setSrcFileInfo records the source location. It must derive the directory before
 * the file name, because the file name is trimmed according to that directory.
 */
package org.fenmevex.moml.framework.core;

import java.util.ArrayList;
import java.util.HashMap;

import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLElement
{
    private String name = null;

    /**
     * -1 means no index has been assigned.
     */
    private int elementIndex = -1;  // 현재 Element index 

    private int documentId = -1;
    private String uiFileName = "";   // 현재의 Element정보를 가지고 있는 화면 파일 이름 
    private String relativePath = "";    // 현재의 Element정보를 가지고 있는 화면 파일의 경로 
    /**
     * Both stay -1 until setSrcFileInfo runs, and the copy constructor does not carry them over.
     */
    private int lineNumber = -1;    // UI file에서의 line number
    private int columnNumber = -1;  // UI file에서의 column number 

    private MOMLElement parentElement = null;
    private HashMap attributes = new HashMap();   // Element의 속성을 나타내고 있는 객체 정보 
    private ArrayList childs = new ArrayList();   // 자식 Element 목록

    public MOMLElement()
    {
    }

    /**
     * Copies are shallow: the new element shares the source's child list and attribute map, so a
     * child or attribute added through either is seen by both. The shared children's parent links
     * still point at their earlier parent.
     */
    public MOMLElement(MOMLElement element)
    {
      if(element != null)
      {
        this.setParentElement( element.getParentElement() );
        this.setChilds( element.getChilds() );
        this.setName( element.getName() );
        this.setAttrs( element.getAttributes() );
        this.setElementIndex( element.getElementIndex() );
        this.setDocumentId( element.getDocumentId() );
        // The relative path is set first because setUiFileName reads it to decide whether to strip
        // directories.
        this.setRelativePath( element.getRelativePath() );
        this.setUiFileName( element.getUiFileName() );
      }
    }

    /**
     * If relativePath has no slash, the name is kept whole; otherwise only the part after the last
     * slash is kept. With relativePath "ui/", the name "ui/main.xml" becomes "main.xml"
     * (lastIndexOf gives 2, substring from 3). A null name with a slash path throws
     * NullPointerException.
     */
    private void setUiFileName(String uiFileName)
    {
        if(relativePath != null)
        {
            if(!relativePath.contains("/"))
            {
                this.uiFileName = uiFileName;
            }
            else
            {
              int pos = uiFileName.lastIndexOf("/") + 1;
              this.uiFileName = uiFileName.substring(pos);
            }
        }
    }

    /**
     * Null leaves the previous path (initially empty) in place.
     */
    private void setRelativePath(String relativePath)
    {
        if(relativePath == null)
        {
            return;
        }
        this.relativePath = MOMLMisc.getDirectoryPath(relativePath);
    }

    public void addAttr(String strKey, String strValue)
    {
        attributes.put(strKey, strValue);
    }

    public void addElement(MOMLElement object)
    {
        // The child is not detached from any earlier parent, so adding it to a second parent
        // leaves it listed in both child lists.
        object.setParentElement(this);
        childs.add( object );
    }

    public String getAttrValue(String strKey)
    {
        return (String) attributes.get(strKey);
    }

    /**
     * The default is used only when the key is absent or mapped to null; an empty string is
     * returned as is.
     */
    public String getAttrValue(String strKey, String strDftValue)
    {
        Object objValue = attributes.get(strKey);
        if(objValue != null)
        {
            return (String) objValue;
        }
        else
        {
            return strDftValue;
        }
    }

    public HashMap getAttributes()
    {
        return attributes;
    }

    public ArrayList getChilds()
    {
        return childs;
    }

    public int getColumnNumber()
    {
        return columnNumber;
    }

    public int getDocumentId()
    {
        return documentId;
    }

    public int getElementIndex()
    {
        return elementIndex;
    }

    public String getFilePath()
    {
        // The two parts are joined with no separator added between them.
        return getRelativePath() + getUiFileName();
    }

    public MOMLElement getItem(int nIndex)
    {
        return (MOMLElement) childs.get(nIndex);
    }

    public int getItemSize()
    {
        return childs.size();
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public String getName()
    {
        return name;
    }

    public MOMLElement getParentElement()
    {
        return parentElement;
    }

    public String getRelativePath()
    {
        return relativePath;
    }

    public String getUiFileName()
    {
        return uiFileName;
    }

    public void removeChild(MOMLElement element)
    {
        // Removal matches by equals and does not clear the removed child's parent link.
        childs.remove(element);
    }

    public void removeChildAtIndex(int nIndex)
    {
        childs.remove(nIndex);
    }

    public void setAttrs(HashMap attrs)
    {
        attributes = attrs;
    }

    public void setChilds(ArrayList childs)
    {
        this.childs = childs;
    }

    public void setDocumentId(int id)
    {
        documentId = id;
    }

    public void setElementIndex(int elementIndex)
    {
        this.elementIndex = elementIndex;
    }

    public void setName(String strName)
    {
        name = strName;
    }

    public void setParentElement(MOMLElement mParentElement)
    {
        parentElement = mParentElement;
    }

    public void setSrcFileInfo(String uiFileName, int lineNumber, int columnNumber)
    {
        setRelativePath(uiFileName);
        setUiFileName(uiFileName);
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }
} // end class MOMLElement
