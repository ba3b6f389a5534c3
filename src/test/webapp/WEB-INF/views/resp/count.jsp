<%= Integer.parseInt((String) request.getAttribute("n")) + 1 %>
