/*
 * Parses a design-sheet type string into a base name with optional generic arguments separated by
 * "|", e.g. "map<int|list<int>>". The string is rebuilt as a target-language type. getIntact picks
 * a converter by tag, with "cs" giving CsTypeConvert and "java" giving JavaTypeConvert. It
 * converts the base name and recurses into each argument, joining converted arguments with ",".
 * getGeneric reuses getIntact and returns only the text inside the outer angle brackets.
 */
package org.selnorel.xls;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import org.selnorel.xls.convert.type.AbstractTypeConvert;
import org.selnorel.xls.convert.type.CsTypeConvert;
import org.selnorel.xls.convert.type.JavaTypeConvert;

public class ExcelFieldType {

    private String name;

    private String[] generics = new String[0];

    /**
     * Any tag other than "cs" or "java" returns null, so getIntact would throw a
     * NullPointerException for it.
     */
    public AbstractTypeConvert getTypeConvert(String tag){
        switch (tag) {
            case "cs":
                return new CsTypeConvert();

            case "java":
                return new JavaTypeConvert();
        }

        return null;
    }

    public ExcelFieldType(String type){
        this.name = type;
    }

    /**
     * Drops everything from the first "<", e.g. "map<int|int>" gives "map"; a name without "<" is
     * returned whole.
     */
    public String getBaseName(){
        return StrUtil.subBefore(this.name, "<", false);
    }

    public String getIntact(String tag) {
        return getIntact(tag, name, true);
    }

    /**
     * Takes the text between the first "<" and the last ">" as the generic part. With no "<", both
     * indexes are -1, nothing is appended and only the base name is converted. The outer call
     * passes baseType true and every argument is converted with false. A "<" before the first "|"
     * means a single nested argument, so "list<map<int|int>>" recurses on "map<int|int>".
     * Otherwise the split is at the first "|" only, so "map<int|map<int|int>>" yields "int" and
     * "map<int|int>".
     */
    public String getIntact(String tag, String name, boolean baseType){
        int formIndex = name.indexOf("<");

        int toIndex = name.lastIndexOf(">");

        String generic = StrUtil.sub(name, formIndex != -1 ? formIndex + 1 : -1, toIndex);

        String _name = StrUtil.subBefore(name, "<", false);

        _name = getTypeConvert(tag).convert(_name, baseType);

        if(!StrUtil.isEmpty(generic)){
            int bracketIndex = generic.indexOf("<");

            int separatorIndex = generic.indexOf("|");

            if(bracketIndex > 0 && separatorIndex > 0 && bracketIndex < separatorIndex){
                _name = _name + "<" +getIntact(tag, generic, false) + ">";
            } else {
                String[] generics = StrUtil.splitToArray(generic, '|', 2);

                for (int i = 0; i < generics.length; i++){
                    generics[i] = getIntact(tag, generics[i], false);
                }

                if(!ArrayUtil.isEmpty(generics)){
                    _name = _name + "<" + ArrayUtil.join(generics, ",") + ">";
                }
            }
        }

        return _name;
    }

    /**
     * Converts the whole type with baseType false and returns the converted argument list, e.g.
     * "map<int|int>" gives the two converted int types joined by ",". A type with no generics
     * gives an empty string.
     */
    public String getGeneric(String tag){
        String intact = getIntact(tag, name, false);


        int formIndex = intact.indexOf("<");

        int toIndex = intact.lastIndexOf(">");

        return StrUtil.sub(intact, formIndex != -1 ? formIndex + 1 : -1, toIndex);
    }

    /**
     * Each assignment replaces the previous one, so only "list<int>" is converted and printed.
     */
    public static void main(String [] args){
        ExcelFieldType type = new ExcelFieldType("map<int|map<int|int>>");

        type = new ExcelFieldType("list<map<int|int>>");

        type = new ExcelFieldType("map<int|int>");

        type = new ExcelFieldType("list<int>");

        System.out.println(type.getIntact("java"));
    }

    public String getName() {
        return name;
    }

    public String[] getGenerics() {
        return generics;
    }
}
