// Test stand-in for the Lexp library that a caller hands to LexpLang: the global Lexp parses a
// small table-calc language (numbers, ${view.field} references, + - * / and parentheses).
var Lexp = (function() {
  function evaluate(node, row) {
    switch (node.type) {
      case "number": return node.value;
      case "field": var cell = row[node.name]; return cell == null || cell.value == null ? null : Number(cell.value);
      case "negate": var v = evaluate(node.arg, row); return v == null ? null : -v;
    }
    var l = evaluate(node.left, row), r = evaluate(node.right, row);
    if (l == null || r == null) return null;
    switch (node.op) {
      case "+": return l + r;
      case "-": return l - r;
      case "*": return l * r;
      default: return r == 0 ? null : l / r;
    }
  }

  function parse(expression, fields, executionContext) {
    var known = {}, groups = ["dimensions", "measures", "table_calculations"];
    for (var g = 0; g < groups.length; g++) {
      var list = fields && fields[groups[g]];
      for (var i = 0; list && i < list.length; i++) known[list[i].name] = groups[g] != "dimensions";
    }
    var pos = 0, token = null, start = 0, isMeasure = false;
    function fail(errorType, message) {
      throw { loc: { first_line: 1, last_line: 1, first_column: start, last_column: pos }, errorType: errorType, message: message };
    }
    function next() {
      var m = /^\s*(\d+(?:\.\d+)?|\$\{[^}]*\}|[-+*\/()])?/.exec(expression.slice(pos));
      start = pos + m[0].length - (m[1] || "").length;
      pos += m[0].length;
      token = m[1] || (pos < expression.length ? "?" : null);
      if (token == "?") { pos++; fail("syntax_error", "Unexpected character '" + expression.charAt(start) + "'"); }
    }
    function factor() {
      var t = token;
      if (t == null) fail("syntax_error", "Unexpected end of expression");
      if (t.charAt(0) == "$" && !(t.slice(2, -1) in known)) fail("unknown_field", "Unknown field " + t.slice(2, -1));
      next();
      if (t == "-") return { type: "negate", arg: factor() };
      if (t == "(") { var e = sum(); if (token != ")") fail("syntax_error", "Expected ')'"); next(); return e; }
      if (/^\d/.test(t)) return { type: "number", value: Number(t) };
      if (t.charAt(0) == "$") {
        var name = t.slice(2, -1);
        isMeasure = isMeasure || known[name];
        return { type: "field", name: name };
      }
      fail("syntax_error", "Unexpected '" + t + "'");
    }
    function binary(operand, ops) {
      return function() {
        var node = operand();
        while (token != null && ops.indexOf(token) >= 0) { var op = token; next(); node = { type: "binary", op: op, left: node, right: operand() }; }
        return node;
      };
    }
    var sum = binary(binary(factor, "*/"), "+-");
    var ast = null, errors = [];
    try {
      next();
      ast = sum();
      if (token != null) fail("syntax_error", "Unexpected '" + token + "'");
    } catch (e) {
      if (!e.errorType) throw e;
      errors.push(e);
      ast = null;
    }
    return {
      type: "number", errors: errors, isMeasure: isMeasure, canPivot: !isMeasure, sortable: true, ast: ast,
      executionContext: executionContext,
      transform: function(rows) {
        var values = [];
        for (var i = 0; i < rows.length; i++) values.push(evaluate(ast, rows[i]));
        return values;
      }
    };
  }

  return { parse: parse, jsonAst: function(ast) { return JSON.stringify(ast); } };
})();
