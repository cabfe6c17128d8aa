// Installs the Java LookML lexer (the global `lookmlLexer`, a com.valdavio.lookml.lexer.LookmlLexer)
// as the lexer of the LookML library's parser, `Lookml.parser`, in the form a Jison parser calls:
// setInput(src), then lex() for each token name, with yytext, yyleng, yylineno and yylloc
// (1-based lines, 0-based columns) set; the end of input is "EOF".
Lookml.parser.lexer = {
  options: {},
  setInput: function(input, yy) {
    this.yy = yy;
    lookmlLexer.yyreset(new java.io.StringReader(input));
    this.yytext = "";
    this.yyleng = 0;
    this.yylineno = 0;
    this.yylloc = { first_line: 1, last_line: 1, first_column: 0, last_column: 0 };
    return this;
  },
  lex: function() {
    var token = String(lookmlLexer.lex());
    var text = String(lookmlLexer.text());
    var lines = text.split("\n");
    var firstLine = lookmlLexer.line() + 1;
    var lastLine = firstLine + lines.length - 1;
    this.yytext = text;
    this.yyleng = text.length;
    this.yylineno = lastLine - 1;
    this.yylloc = {
      first_line: firstLine,
      last_line: lastLine,
      first_column: lookmlLexer.column(),
      last_column: (lines.length > 1 ? 0 : lookmlLexer.column()) + lines[lines.length - 1].length
    };
    return token == "end_of_file" ? "EOF" : token;
  },
  showPosition: function() {
    return "line " + this.yylloc.first_line + ", column " + (this.yylloc.first_column + 1);
  }
};
