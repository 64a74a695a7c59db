/*
 * Token types for the BibTeX tokenizer, each giving a regular expression. Whitespace and comments
 * starting with ; report themselves as ignorable; every other type does not and reaches
 * BibtexParser. main tokenizes a sample string and prints each token.
 */
package org.jallerex.richDoc.io.bibtex;

import java.io.StringReader;

import org.jallerex.utils.regex.RegexTokenizer;
import org.jallerex.utils.regex.Token;
import org.jallerex.utils.regex.TokenType;

enum BibtexTokenType implements TokenType
    {
    whitespace
        {
        public String getPattern()
            {
            return "\\s+";
            }

        @Override
        public boolean isIgnorable()
            {
            return true;
            }
        },

    comment
        {
        public String getPattern()
            {
            // A comment runs from ";" to the end of the line.
            return ";[^\\n\\r]*";
            }

        @Override
        public boolean isIgnorable()
            {
            return true;
            }
        },

    recordQualifier
        {
        public String getPattern()
            {
            // Matches "@" followed by letters, e.g. "@book"; the parser strips the "@".
            return "@[a-zA-Z]+";
            }
        },

    recordStart
        {
        public String getPattern()
            {
            return "\\{";
            }
        },

    recordEnd
        {
        public String getPattern()
            {
            return "\\}";
            }
        },

    identifier
        {
        public String getPattern()
            {
            // Word characters and hyphens, so labels such as "smith-a1" and bare numbers form one
            // token.
            return "[\\w-]+";
            }
        },

    equals
        {
        public String getPattern()
            {
            return "=";
            }
        },

    comma
        {
        public String getPattern()
            {
            return ",";
            }
        },

    stringLiteral
        {
        public String getPattern()
            {
            // A double-quoted string of at least one character. Inside it, a backslash and the
            // character after it form a pair, and a plain " or \ cannot appear alone, so "a \"b\"
            // c" is one literal. U+FFFF is excluded in both alternatives, and "" does not match.
            return "\"(?:(?:\\\\[^\uffff])|[^\uffff\"\\\\])+\"";
            }
        },

    notRecognized
        {
        public String getPattern()
            {
            // Matches only that literal text.
            return "#not recogized#";
            }
        };

    public boolean isIgnorable()
        {
        // The default for every constant; whitespace and comment override it to return true.
        return false;
        }

    public static void main(String[] args)
        {
        // Sample with an escaped quote inside a literal, tokenized to show how the stringLiteral
        // pattern splits it.
        String text = "text \" \\\"yes! \"! text";
        RegexTokenizer<BibtexTokenType> tokenizer = new RegexTokenizer<BibtexTokenType>(new StringReader(text));
        tokenizer.addTokens(BibtexTokenType.values());

        Token token;
        while ((token = tokenizer.nextToken()) != null)
            System.out.println(token);
        }
    }
