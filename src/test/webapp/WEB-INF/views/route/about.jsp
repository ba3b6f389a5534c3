<%@ page contentType="text/html; charset=UTF-8" %>About ${param.who} ${2 * 3}
