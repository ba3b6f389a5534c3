<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h1>Hello, ${name}!</h1></body></html>
