// Test stand-in for the LookML library that a caller hands to LookmlParser: the global Lookml with a
// small recursive-descent parser, Lookml.parser, whose lexer the resource /lookml/custom_lexer.js
// installs.
var Lookml = (function() {
  var parser = {
    lexer: null,
    // Returns {dict, errors}: named objects (view: a {...}) land in dict.view.a.
    parse: function(src) {
      var lexer = Object.create(this.lexer), errors = [];
      lexer.setInput(src, {});
      var token = lexer.lex();
      function fail(message, loc) {
        loc = loc || lexer.yylloc;
        throw { message: message, line: loc.first_line, column: loc.first_column + 1 };
      }
      function next() {
        var t = { token: token, text: lexer.yytext, loc: lexer.yylloc };
        token = lexer.lex();
        return t;
      }
      function scalar(t) {
        switch (t.token) {
          case "string": return t.text.slice(1, -1).replace(/\\(.)/g, "$1");
          case "number": return Number(t.text);
          case "yes": case "no": return t.token == "yes";
          case "name": return t.text;
          case "code": return t.text.slice(0, -2).trim();
        }
        fail("Unexpected " + t.token + " '" + t.text + "'", t.loc);
      }
      function list() {
        var items = [];
        while (token != "close_bracket") {
          items.push(token == "open_bracket" ? (next(), list()) : scalar(next()));
          if (token == "comma") next(); else if (token != "close_bracket") fail("Expected ',' or ']'");
        }
        next();
        return items;
      }
      function properties(end) {
        var obj = {};
        while (token != end) {
          if (token != "name" && token != "string") fail("Expected a name, found " + token + " '" + lexer.yytext + "'");
          var key = scalar(next());
          if (token != "colon") fail("Expected ':' after " + key);
          next();
          if (token == "open_brace") { next(); obj[key] = properties("close_brace"); next(); continue; }
          if (token == "open_bracket") { next(); obj[key] = list(); continue; }
          var value = scalar(next());
          if (token == "open_brace") {
            next();
            obj[key] = obj[key] || {};
            obj[key][value] = properties("close_brace");
            next();
          } else {
            obj[key] = value;
          }
        }
        return obj;
      }
      var dict = null;
      try {
        dict = properties("EOF");
      } catch (e) {
        if (!e.message || e.line == null) throw e;
        errors.push(e);
      }
      return { dict: dict, errors: errors };
    }
  };

  function withConstants(src, constants) {
    return src.replace(/@\{(\w+)\}/g, function(m, name) { return constants && constants[name] != null ? constants[name] : m; });
  }

  function parseHtDict(src, fileName, parseScope, context, constants) {
    var result = parser.parse(withConstants(src, constants || (context && context.constants)));
    result.fileName = fileName;
    result.parseScope = parseScope;
    return result;
  }

  return {
    parser: parser,
    parseHtDict: parseHtDict,
    parseManifest: function(src, constants) { return parseHtDict(src, "manifest.lkml", "manifest", null, constants); },
    parseHtDictWithValidation: function(fileName, context, parseScope) {
      var src = context.files[fileName];
      if (src == null) return { dict: null, errors: [{ message: "No file " + fileName + " in the project", line: 1, column: 1 }] };
      return parseHtDict(src, fileName, parseScope, context, null);
    },
    makeProjectContext: function(phaseZero) { return { files: phaseZero.files || {}, constants: phaseZero.constants || {} }; }
  };
})();
